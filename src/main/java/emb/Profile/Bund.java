/*
 * String keys, all distinct, mostly matching their field name with a capital first letter.
 */
package emb.Profile;

public class Bund
{
    public static final String ADDRESS = "Address";

    public static final String DEVICE = "Device";

    public static final String CONTEXT = "Context";

    public static final String MENSAGEM = "Mensagem";

    /**
     * LOGS maps to "LOG", not to its field name, and string comparison is case-sensitive, so
     * lookups should use the constant.
     */
    public static final String LOGS = "LOG";

    public static final String MODELO = "Modelo";

    public static final String VERSAO = "Versao";

    public static final String IP = "Ip";

    public static final String PAINEL = "Painel";

    public static final String ERRO = "Erro";

    public static final String PROGRESSO = "Progresso";

    public static final String ALARME = "Alarme";

    public static final String OPERACAO = "Operacao";

    /**
     * These last three keys are lowercase with underscores, unlike the capitalized keys above.
     */
    public static final String CONECT_AUTO = "conect_auto";
    
    public static final String ALARME_TEMPERATURA = "alarme_temperatura";
    
    public static final String TEMPO_ATUALIZACAO = "tempo_atualizacao";
}
