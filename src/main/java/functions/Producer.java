/* A call with no arguments that returns a value. */
package functions;

public interface Producer {
    Object call() throws Exception;
}
