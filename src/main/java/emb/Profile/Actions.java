/*
 * Thirteen distinct string constants, each its field name prefixed with "E_"; each name also
 * appears as an int code in Familia.
 */
package emb.Profile;

public class Actions
{
    /**
     * Compile-time constants get inlined into callers, so changing a value requires recompiling
     * them.
     */
    public static final String BLUETOOTH = "E_BLUETOOTH";

    public static final String TCP = "E_TCP";

    public static final String WIFI = "E_WIFI";

    public static final String OUTPUT = "E_OUTPUT";

    public static final String INPUT = "E_INPUT";

    public static final String DATA = "E_DATA";

    public static final String VIEW = "E_VIEW";

    public static final String CONFIGURACAO = "E_CONFIGURACAO";

    public static final String PROCESSO = "E_PROCESSO";

    public static final String INTERNA = "E_INTERNA";

    public static final String WEB = "E_WEB";

    public static final String ERROR = "E_ERROR";

    public static final String BANCO_DADOS = "E_BANCO_DADOS";
}
