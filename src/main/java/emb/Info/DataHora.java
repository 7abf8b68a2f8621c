package emb.Info;

import android.text.format.Time;

import emb.Modules.BancoErros;
import emb.Profile.Arg1;
import emb.Profile.Familia;

/**
 * Results are kept in static fields. After an exception, each getter returns the value from its
 * last successful call, or "" or 0 if there was none.
 */
public class DataHora {
	private static Time time;
	private static String[] app = { "EmbLib", "DataHora" };
	private static String data = "", hora = "";
	private static int sem = 0;

	/**
	 * Função para obter a data atual do sistema
	 * @return Data Formatada {ano/mes/dia}
	 */
	public static String getData() {
		// Time.month counts from 0, hence the +1. Fields are not zero-padded, so month and day can
		// have a single digit.
		try {
			/* Instancia um novo objeto Time com a Zona Atual do sistema */
			time = new Time(Time.getCurrentTimezone());
			/* Coloca o Objeto na última atualização do Sistema */
			time.setToNow();
			/* Formata a String com os dados */
			data = String.format("%s/%s/%s", time.year, time.month + 1,
					time.monthDay);
		} catch (final Exception e) {
			/* Em casos de erro envia para o gerenciador de erros */
			erro(1, e.getMessage());
		}
		return data;
	}

	/**
	 * Função para obter a hora atual do sistema
	 * @return Hora Formatada {hora:minuto:segundo}
	 */
	public static String getHora() {

		// No zero padding is applied, so 9:05:07 comes out as "9:5:7".
		try {
			/* Instancia um novo objeto Time com a Zona Atual do sistema */
			time = new Time(Time.getCurrentTimezone());
			/* Coloca o Objeto na última atualização do Sistema */
			time.setToNow();
			/* Formata a String com os dados */
			hora = String.format("%s:%s:%s", time.hour, time.minute, time.second);
		} catch (final Exception e) {
			/* Em casos de erro envia para o gerenciador de erros */
			erro(2, e.getMessage());
		}
		return hora;
	}

	/**
	 * Função para obter dia da semana atual
	 * @return Numero do dia da semana deste o primeiro dia no domingo 
	 */
	public static int getSem() {
		// weekDay runs from 0 for Sunday to 6 for Saturday.
		try {
			/* Instancia um novo objeto Time com a Zona Atual do sistema */
			time = new Time(Time.getCurrentTimezone());
			/* Coloca o Objeto na última atualização do Sistema */
			time.setToNow();
			/* Obtém o dia da semana */
			sem = time.weekDay;
		} catch (final Exception e) {
			/* Em casos de erro envia para o gerenciador de erros */
			erro(2, e.getMessage());
		}
		return sem;
	}
	
	/**
	 * codigo tells the callers apart: 1 is getData, 2 is getHora and getSem.
	 */
	private static void erro(int codigo, String e) {
		new BancoErros(null).addErro(e, app[0], app[1], Familia.INTERNA, Arg1.BACKGROUND, codigo);
	}
}
