package emb.Adapter;

public class findById{ 
	// Variável que irá receber o ID da TextView do Titulo
	public int idTitulo;
	
	// Variável que irá receber o ID da TextView da Descrição
	public int idDescricao;
	
	// Variável que irá receber o ID da ImageView
	public int idImagem;


// Método para qualquer listview
	public void ListColorId(final int titulo, final int descricao, final int imagem){
		this.idTitulo = titulo;
		this.idDescricao = descricao;
		this.idImagem = imagem;
	}
	
	
}
