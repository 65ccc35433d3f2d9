package functional;

/**
 * The part between LazyContainer and LazyFactory; it adds no members.
 */
class ContainerBase extends LazyFactory {

}
