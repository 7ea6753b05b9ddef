/**
 * Callback that takes one untyped argument through accept.
 */
public interface Receiver{ void accept(Object arg); }
