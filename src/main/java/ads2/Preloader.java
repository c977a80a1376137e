/*
 * Offers a static preload method whose body is empty, so calling it has no effect.
 */
package ads2;

public abstract class Preloader {

    public static void preload() {
    }
}
