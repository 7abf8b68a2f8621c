/*
 * Int codes 9000 through 9016 without gaps, disjoint from the Arg1 ranges; thirteen of the names
 * mirror the E_ strings in Actions.
 */
package emb.Profile;

public class Familia
{
    public static final int TCP = 9000;

    public static final int BLUETOOTH = 9001;

    public static final int WIFI = 9002;

    public static final int VIEW = 9003;

    public static final int OUTPUT = 9004;

    public static final int INPUT = 9005;

    public static final int ERROR = 9006;

    public static final int INTERNA = 9007;

    public static final int PROCESSO = 9008;

    public static final int DATA = 9009;

    public static final int WEB = 9010;
    
    public static final int CONFIGURACAO = 9011;
    
    public static final int BANCO_DADOS = 9012;
    
    /**
     * COMPONENTES, CAN, LOG and EMBNET have no Actions counterpart; a new code goes at 9017.
     */
    public static final int COMPONENTES = 9013;
    
    public static final int CAN = 9014;

    public static final int LOG = 9015;
    
    public static final int EMBNET = 9016;
}
