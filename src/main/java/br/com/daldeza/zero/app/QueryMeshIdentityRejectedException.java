package br.com.daldeza.zero.app;

/**
 * O QueryMesh da organização não aceitou a identidade de quem entrou (issuer, audiência ou scope).
 * Fica como {@code 502 QUERYMESH_IDENTITY_REJECTED}.
 */
public final class QueryMeshIdentityRejectedException extends ZeroAppException {

  private static final long serialVersionUID = 1L;

  public static final String MENSAGEM_PADRAO =
      "O QueryMesh da organização não aceitou a identidade de quem entrou"
          + " (issuer, audiência ou scope).";

  /**
   * Cria a exceção.
   *
   * <p>Passe {@code null} para usar a mensagem padrão.
   */
  public QueryMeshIdentityRejectedException(String message) {
    // Only null selects MENSAGEM_PADRAO; any other value, even blank, becomes the message. The
    // status is 502 whatever the message.
    super(
        "QUERYMESH_IDENTITY_REJECTED",
        message == null ? MENSAGEM_PADRAO : message);
  }

  @Override
  public int status() {
    return 502;
  }
}
