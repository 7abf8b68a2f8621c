/*
 * One constant, reached as Key.Key because it shares its class's name.
 */
package emb.Profile;

public class Key
{
    public static final String Key = "E_KEY";
}
