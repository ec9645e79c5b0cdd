package br.com.daldeza.zero.app;

/**
 * A requisição trouxe uma identidade e ela não conferiu: assinatura que não confere com a chave,
 * asserção de outra aplicação ou de outra organização, forma inválida ou prazo vencido.
 *
 * <p>Não é o mesmo que não haver usuário: aqui chegou uma asserção e ela foi recusada, com
 * {@code 401}.
 */
public final class IdentityAssertionException extends ZeroAppException {

  private static final long serialVersionUID = 1L;

  private final String reason;

  public IdentityAssertionException(String reason) {
    // The reason is also kept apart, so callers can read it without parsing the message.
    super("IDENTITY_ASSERTION_INVALID", "A identidade desta requisição não confere: " + reason + ".");
    this.reason = reason;
  }

  /** Em que a asserção não conferiu. */
  public String reason() {
    return reason;
  }

  /**
   * Always 401: an assertion arrived and was refused, unlike having no user at all.
   */
  public int status() {
    return 401;
  }
}
