/*
 * Distinct int codes in two blocks: 8000 through 8023 without gaps, then the EMBNET_ group at 1001
 * through 1009; neither block overlaps the other or the 9000 range in Familia.
 */
package emb.Profile;

public class Arg1
{
    /**
     * The first block runs in steps of one from here, so a new entry takes 8024 to stay unique.
     */
    public static final int MSG = 8000;

    public static final int ATUALIZA = 8001;

    public static final int ERRO = 8002;

    public static final int SCAN = 8003;

    public static final int mIP = 8004;

    public static final int LOG = 8005;

    public static final int CONCLUIDO = 8006;

    public static final int SERVICE = 8007;

    public static final int BACKGROUND = 8008;

    public static final int HABILITADO = 8009;

    public static final int DESABILITADO = 8010;

    public static final int INDISPONIVEL = 8011;

    public static final int PAREADOS = 8012;

    public static final int SCAN_FINISH = 8013;

    public static final int SCAN_START = 8014;

    public static final int CONECTADO = 8015;

    public static final int DESCONECTADO = 8016;

    public static final int OK = 8017;

    public static final int FAIL = 8018;

    public static final int DOWNLOAD = 8019;

    public static final int IMAGE = 8020;

    public static final int BUTTON = 8021;

    public static final int TEXT = 8022;

    public static final int FRAME = 8023;

    /**
     * EMBNET_ codes start at 1001, below the first block, so each group keeps its own range and
     * one value never names two constants.
     */
    public static final int EMBNET_SET = 1001;

    public static final int EMBNET_GET = 1002;

    public static final int EMBNET_REPLY = 1003;

    public static final int EMBNET_LIVE = 1004;

    public static final int EMBNET_DISCOVERY = 1005; 

    public static final int EMBNET_GETERROR = 1006; 

    public static final int EMBNET_REPLYERROR = 1007;

    public static final int EMBNET_SETDEVICE = 1008;
    
    public static final int EMBNET_TRIGGER = 1009;
}
