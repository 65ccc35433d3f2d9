package app.collections;

/** Промежуточный базовый класс функций для наборов */
 class SetsFacadeBase extends SetsKt {
}
