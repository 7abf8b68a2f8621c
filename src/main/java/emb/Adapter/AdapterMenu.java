package emb.Adapter;

/**
 * Menu adapter; Linhas2 only declares a field of this type.
 */
public class AdapterMenu {
}
