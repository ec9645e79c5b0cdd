package br.com.daldeza.zero.app;

/**
 * O QueryMesh não executa a consulta. {@link #retryable()} diz se repetir tem sentido: {@code
 * QUERYMESH_UNAVAILABLE} (503) para o que passa, {@code QUERYMESH_QUERY_FAILED} (422) para o
 * resto.
 */
public final class QueryMeshException extends ZeroAppException {

  private static final long serialVersionUID = 1L;
  private final boolean retryable;

  /** Cria uma exceção para falha do QueryMesh ao executar a consulta. */
  public QueryMeshException(String reason, boolean retryable) {
    // retryable chooses both the code and the status in status(), so the two never disagree: true
    // gives QUERYMESH_UNAVAILABLE with 503, and false gives QUERYMESH_QUERY_FAILED with 422.
    super(
        retryable ? "QUERYMESH_UNAVAILABLE" : "QUERYMESH_QUERY_FAILED",
        "O QueryMesh não executou a consulta: " + reason);
    this.retryable = retryable;
  }

  /** Indica se repetir a consulta ainda pode funcionar. */
  public boolean retryable() {
    return retryable;
  }

  @Override
  public int status() {
    return retryable ? 503 : 422;
  }
}
