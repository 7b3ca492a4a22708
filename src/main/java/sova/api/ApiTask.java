/*
 * Abstract unit of work; subclasses supply the body of run().
 */
package sova.api;

public abstract class ApiTask {
    public abstract void run();
}
