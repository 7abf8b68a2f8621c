package emb.File;

/**
 * encript neither reads nor changes its arrays.
 */
public class Cripto {
	/**
	 * Função para codificar texto
	 * @param original
	 *            Texto original 
	 * @param criptografia
	 *            Array de inteiros para cada letra do alfabeto
	 * @return Sempre 0
	 */
	public static int encript(char original[], int criptografia[]) {
		return 0;
	}
}
