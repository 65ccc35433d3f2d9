/*
 * Final subclass of ContainerBase that declares no members of its own.
 */
package functional;

public final class LazyContainer extends ContainerBase {

}
