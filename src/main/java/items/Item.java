package items;

/**
 * A value held by an ItemSet or supplied by an ItemSource.
 */
public interface Item {
}
