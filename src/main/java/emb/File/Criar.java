package emb.File;

import emb.Logs.Elog;

import java.io.File;
import java.io.IOException;

/**
 * Static file-system helpers. Each one reports its outcome as a boolean rather than throwing.
 */
public class Criar {
	private static String CATEGORIA = "lCriar";

	/**
	 * Função para criar pastas
	 * @param path
	 *            Caminho onde deseja-se criar a pasta
	 * @return Booleano, indicando se a pasta foi criada ou não.
	 */
	public static boolean criarPasta(final String path) {
		/* Create a new File object */
		File file = new File(path);

		/* If the directory doesn't exist, create it */
		if (!file.exists()) {
			/* Create directory by calling mkdir */
			return file.mkdir();
		}
		// Reached whenever something already exists at path, whether it is a folder or a regular
		// file.
		return false;
	}
	
	/**
	 * Função para deletar arquivos
	 * @param arquivo
	 *            Caminho completo do arquivo a ser excluido
	 */
	public static boolean delArquivo(String arquivo) {
		File file = new File(arquivo);
		try {
			// delete returns false without throwing when the file is missing or cannot be removed,
			// including a folder that is not empty.
			return file.delete();
		} catch (final Exception e) {
			// Only unchecked exceptions such as SecurityException get here.
			Elog.e(CATEGORIA, e.getMessage());
			return false;
		}
	}

	/**
	 * Função para criar arquivos
	 * @param path
	 *            Caminho onde deseja-se criar o arquivo
	 * @param arquivo
	 *            Nome do arquivo a ser criado
	 * @return Booleano, indicando se o arquivo foi criado ou não.
	 */
	public static boolean criarArquivo(final String path, final String arquivo) {
		/* Create a new File object */
		File file = new File(path + "/" + arquivo);

		try {
			return file.createNewFile();
		} catch (final IOException e) {
			// Thrown, for example, when the parent folder of the file does not exist.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Função para verificar se determinado arquivo exite no sistema
	 * @param pathFile
	 *            Caminho completo do arquivo
	 * @return Booleano, indicando se o arquivo existe ou não
	 */
	public static boolean getFile(final String pathFile) {
		/* Create a new File object */
		File file = new File(pathFile);

		/* Return true or false, depending on if the file exists */
		return file.exists();
	}

	/**
	 * Procura a última ocorrência de cha em string, do fim para o início
	 * (sem verificar o primeiro caractere).
	 * @param string
	 * @param cha
	 * @return Posição (a partir de 1) da ocorrência, ou 0 se não encontrada
	 */
	public int getPosition(final String string, String cha) {
		int i;

		// Positions are 1-based. For "a/b/c" and "/" the search starts at 5 and returns 4. Index 0
		// is never compared, so a match only in the first character gives 0.
		i = string.length();

		while (i > 1) {
			// Only one character is compared at a time, so a cha longer than one character never
			// matches.
			if (string.substring(i - 1, i).equals(cha)) {
				return i;
			}
			i--;
		}
		return 0;
	}
}
