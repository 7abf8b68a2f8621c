/*
 * Plain holder for one list row: the constructor sets title, description and image, while position
 * is set only through its setter and stays 0 until then.
 */
package emb.List;

/**
 * One row of AdapterWithImage and AdapterWithImage2: title, description, icon and position.
 */
public class User {
	private String title;
	private String descricao;
	/**
	 * A drawable resource id; the tests compare it with star1_on and star1_off to read whether a
	 * line is a favourite.
	 */
	private int image;
	private int position;

	public User(String title, String descricao, int image) {
		this.title = title;
		this.descricao = descricao;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public int getImage() {
		return image;
	}

	public void setImage(int image) {
		this.image = image;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
