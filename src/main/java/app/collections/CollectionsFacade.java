package app.collections;

/** Фасад вспомогательных функций коллекций */
public final class CollectionsFacade extends SetsBase {
}
