package app.collections;

/** Промежуточный базовый класс */
 class SetsBase extends ListsBase {
}
