package br.com.daldeza.zero.app;

/**
 * A base de todas as exceções da biblioteca. Cada uma traz o seu {@link #code()} e o seu
 * {@link #status()}, assim a aplicação responde a qualquer uma delas com uma resposta HTTP.
 */
public abstract class ZeroAppException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String code;

  protected ZeroAppException(String code, String message) {
    super(message);
    this.code = code;
  }

  /** O código da plataforma, como {@code USER_SESSION_REQUIRED}. */
  public String code() {
    return code;
  }

  /** O status HTTP da resposta. Sem outro, {@code 500}. */
  public int status() {
    return 500;
  }
}
