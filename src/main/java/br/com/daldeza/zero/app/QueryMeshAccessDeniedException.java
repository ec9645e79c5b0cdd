package br.com.daldeza.zero.app;

/**
 * As políticas de dados negaram a consulta a quem fez. Vira {@code 403 QUERYMESH_ACCESS_DENIED};
 * o {@code reason} diz o que barrou.
 */
public final class QueryMeshAccessDeniedException extends ZeroAppException {

  private static final long serialVersionUID = 1L;

  /** Cria uma exceção para política de dados negada pela organização. */
  public QueryMeshAccessDeniedException(String reason) {
    // The reason is appended to a fixed message, so a null reason shows as the text "null". The
    // status is 403 whatever the reason.
    super(
        "QUERYMESH_ACCESS_DENIED",
        "As políticas de dados da organização não permitem esta consulta: " + reason);
  }

  @Override
  public int status() {
    return 403;
  }
}
