package app.collections;

/** Промежуточный базовый класс */
 class ListsBase extends CollectionsBase {
}
