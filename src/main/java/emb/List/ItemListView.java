package emb.List;

/**
 * opcao decides what the getters let through: 1 is text and icon, 2 is text only, 3 is text and
 * description, and 4 is all three. 5 comes from the constructors without text; it lets through the
 * icon alone.
 */
public class ItemListView {
	private String string;
	private String descricao;
	private int icon;
	/**
	 * -1 stands for "not given", but it is also the ARGB value of opaque white, so white passed by
	 * a caller looks the same as the default.
	 */
	private int color = -1;
	private int Tcolor = -1;
	private int Dcolor = -1;
	private boolean barra;
	/**
	 * Only the constructors set opcao. The setters therefore cannot make text, icon or description
	 * visible when the mode hides them.
	 */
	private int opcao;

	/**
	 * @param icon - Inteiro que define o icone do item da lista
	 */
	public ItemListView(int icon) {
		this.icon = icon;
		opcao = 5;
	}

	/**
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 */
	public ItemListView(int icon, boolean b) {
		this.icon = icon;
		barra = b;
		opcao = 5;
	}

	/**
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 * @param color - Inteiro que define a cor da Barra
	 */
	public ItemListView(int icon, boolean b, int color) {
		this.icon = icon;
		this.barra = b;
		this.color = color;
		opcao = 5;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 */
	public ItemListView(String txt) {
		string = txt;
		opcao = 2;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param icon - Inteiro que define o icone do item da lista
	 */
	public ItemListView(String txt, int icon) {
		// With (String, int), the int is the icon. A text color alone needs the overload that
		// takes a char marker.
		string = txt;
		this.icon = icon;
		opcao = 1;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param d - Sem uso, apenas distingue o construtor
	 */
	public ItemListView(String txt, int Tcolor, char d) {
		// Any char value works. It only selects this overload, so that the int is read as a text
		// color.
		string = txt;
		this.Tcolor = Tcolor;
		opcao = 2;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param nd - Sem uso, apenas distingue o construtor
	 * @param descricao - String que define a descrição do item
	 */
	public ItemListView(String txt, int Tcolor, char nd, String descricao) {
		string = txt;
		this.descricao = descricao;
		this.Tcolor = Tcolor;
		opcao = 3;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param c - Sem uso, apenas distingue o construtor
	 * @param descricao - String que define a descrição do item
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 * @param color - Inteiro que define a cor da Barra
	 */
	public ItemListView(String txt, int icon, char c, String descricao,
			boolean b, int color) {
		string = txt;
		this.descricao = descricao;
		this.icon = icon;
		this.barra = b;
		this.color = color;
		opcao = 4;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param nd - Sem uso, apenas distingue o construtor
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 */
	public ItemListView(String txt, int Tcolor, char nd, boolean b) {
		string = txt;
		this.barra = b;
		this.Tcolor = Tcolor;
		opcao = 2;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param icon - Inteiro que define o icone do item da lista
	 */
	public ItemListView(String txt, int Tcolor, int icon) {
		// With two ints, the first is the text color and the second the icon. Both are int, so
		// swapping them compiles and silently swaps the meaning.
		string = txt;
		this.icon = icon;
		this.Tcolor = Tcolor;
		opcao = 1;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param descricao - String que define a descrição do item
	 */
	public ItemListView(String txt, int Tcolor, int icon, String descricao) {
		string = txt;
		this.descricao = descricao;
		this.icon = icon;
		this.Tcolor = Tcolor;
		opcao = 4;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param descricao - String que define a descrição do item
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 */
	public ItemListView(String txt, int Tcolor, int icon, String descricao,
			boolean b) {
		string = txt;
		this.descricao = descricao;
		this.icon = icon;
		this.barra = b;
		this.Tcolor = Tcolor;
		opcao = 4;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param descricao - String que define a descrição do item
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 * @param color - Inteiro que define a cor da Barra
	 */
	public ItemListView(String txt, int Tcolor, int icon, String descricao,
			boolean b, int color) {
		string = txt;
		this.descricao = descricao;
		this.icon = icon;
		barra = b;
		this.color = color;
		this.Tcolor = Tcolor;
		opcao = 4;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 */
	public ItemListView(String txt, int Tcolor, int icon, boolean b) {
		string = txt;
		this.icon = icon;
		this.barra = b;
		this.Tcolor = Tcolor;
		opcao = 1;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 * @param color - Inteiro que define a cor da Barra
	 */
	public ItemListView(String txt, int Tcolor, int icon, boolean b, int color) {
		string = txt;
		this.icon = icon;
		this.barra = b;
		this.color = color;
		this.Tcolor = Tcolor;
		opcao = 1;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param descricao - String que define a descrição do item
	 */
	public ItemListView(String txt, int icon, String descricao) {
		// Here the int is the icon. In (String, int, String, boolean) the int is the text color.
		string = txt;
		this.descricao = descricao;
		this.icon = icon;
		opcao = 4;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param descricao - String que define a descrição do item
	 * @param nb - Sem uso, apenas distingue o construtor
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 */
	public ItemListView(String txt, int icon, String descricao, char nb, boolean b) {
		// The char keeps this apart from (String, int, String, boolean), where the int would be
		// read as a text color.
		string = txt;
		this.descricao = descricao;
		this.icon = icon;
		this.barra = b;
		opcao = 4;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param descricao - String que define a descrição do item
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 */
	public ItemListView(String txt, int Tcolor, String descricao, boolean b) {
		string = txt;
		this.descricao = descricao;
		this.barra = b;
		this.Tcolor = Tcolor;
		opcao = 3;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param descricao - String que define a descrição do item
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 * @param color - Inteiro que define a cor da Barra
	 */
	public ItemListView(String txt, int Tcolor, String descricao, boolean b,
			int color) {
		string = txt;
		this.descricao = descricao;
		this.barra = b;
		this.color = color;
		this.Tcolor = Tcolor;
		opcao = 3;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 */
	public ItemListView(String txt, int icon, boolean b) {
		// In (String, int, boolean) the int is the icon. With a char before the boolean, the int
		// is the text color instead.
		string = txt;
		this.icon = icon;
		this.barra = b;
		opcao = 1;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param Tcolor - Inteiro que define a cor do texto
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 * @param color - Inteiro que define a cor da Barra
	 */
	public ItemListView(String txt, int Tcolor, boolean b, int color) {
		// Here the int after the text is the text color. With a trailing char it is the icon
		// instead.
		string = txt;
		this.barra = b;
		this.color = color;
		this.Tcolor = Tcolor;
		opcao = 2;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param icon - Inteiro que define o icone do item da lista
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 * @param color - Inteiro que define a cor da Barra
	 * @param c - Sem uso, apenas distingue o construtor
	 */
	public ItemListView(String txt, int icon, boolean b, int color, char c) {
		string = txt;
		this.icon = icon;
		this.barra = b;
		this.color = color;
		opcao = 1;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param descricao - String que define a descrição do item
	 */
	public ItemListView(String txt, String descricao) {
		string = txt;
		this.descricao = descricao;
		opcao = 3;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param descricao - String que define a descrição do item
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 */
	public ItemListView(String txt, String descricao, boolean b) {
		string = txt;
		this.descricao = descricao;
		this.barra = b;
		opcao = 3;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param descricao - String que define a descrição do item
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 * @param color - Inteiro que define a cor da Barra
	 */
	public ItemListView(String txt, String descricao, boolean b, int color) {
		string = txt;
		this.descricao = descricao;
		this.barra = b;
		this.color = color;
		opcao = 3;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 */
	public ItemListView(String txt, boolean b) {
		string = txt;
		this.barra = b;
		opcao = 2;
	}

	/**
	 * @param txt - String que define o texto do item da lista
	 * @param b - Boolean que define se haverá uma barra na lateral esquerda
	 * @param color - Inteiro que define a cor da Barra
	 */
	public ItemListView(String txt, boolean b, int color) {
		string = txt;
		this.barra = b;
		this.color = color;
		opcao = 2;
	}

	/**
	 * Retorna o inteiro referente a cor da barra lateral de determinado item da lista.
	 * @return color Inteiro que define a cor da barra lateral
	 */
	public int getBarraColor() {
		// Returns -1 when the constructor took no bar color.
		return color;
	}

	/**
	 * Função que retorna uma boolean correspondente a exibição da barra lateral do item
	 * @return barra Boleana que determina se haverá ou não uma barra lateral no item
	 */
	public boolean getBarra() {
		// false unless a constructor received the flag.
		return barra;
	}

	/**
	 * Função que retorna o inteiro do icone do item
	 * @return icon Inteiro que corresponde a icone do item da lista
	 */
	public int getIconRid() {
		// Writes to the field, not just to the return value.
		switch (opcao) {
			case 2:
			case 3:
				// Because the field is overwritten, an icon set through setIconeRid in these modes
				// is lost on the next call.
				icon = 0;
				break;
		}
		return icon;
	}

	/**
	 * Define o icone do item da lista
	 * @param icon Inteiro que corresponde a icone do item
	 */
	public void setIconeRid(int icon) {
		this.icon = icon;

	}

	/**
	 * Retorna a cor da fonte do texto do item listado 
	 * @return Tcolor Cor da fonte do texto do item da lista
	 */
	public int getTextColor() {
		// Returns -1 when the constructor took no text color.
		return this.Tcolor;
	}

	/** 
	 * Retorna o texto correspondente ao item 
	 * @return string Texto do item
	 */
	public String getText() {
		switch (opcao) {
			case 5:
				// In mode 5 the field is cleared, so text set through setText does not survive
				// this call.
				string = null;
				break;
		}
		return string;
	}

	/** 
	 * Função que define o texto do item da lista
	 * @param string Texto do Item
	 */
	public void setText(String string) {
		this.string = string;
	}

	/**
	 * Função que retorna a cor da descrição do item
	 * @return Dcolor Cor da descrição
	 */
	public int getDescriçãoColor() {
		return this.Dcolor;
	}

	/** 
	 * Função que retorna a descrição do item 
	 * @return descrição String da descriçao do item da lista
	 */
	public String getDescricao() {
		switch (opcao) {
			case 3:
			case 4:
				break;
			default:
				// In modes 1, 2 and 5, any description is erased from the field here, including
				// one set through setDescricao.
				descricao = null;
				break;
		}
		return this.descricao;
	}

	/**
	 * Função que define a descrição do item da lista
	 * @param descricao descrição do tiem da lista
	 */
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
}
