package app.collections;

/** Фасад функций для наборов */
public final class SetsFacade extends SetsFacadeBase {
}
