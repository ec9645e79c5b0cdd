package br.com.daldeza.zero.app;

import java.util.List;

/**
 * A aplicação não tem organization-iam no Zero. Fora da plataforma não há organização nem identidade.
 */
public final class AppConfigurationException extends ZeroAppException {

  private static final long serialVersionUID = 1L;

  private final String[] missing;

  public AppConfigurationException(List<String> missing) {
    super("ORGANIZATION_IAM_NOT_ENABLED", mensagem(missing));
    // Copied into an array so later changes to the caller's list do not change what this exception
    // reports.
    this.missing = missing.toArray(new String[0]);
  }

  /** Variáveis que faltaram. */
  public List<String> missing() {
    // Each call returns a new unmodifiable list, so callers cannot alter the stored names.
    return List.of(missing);
  }

  private static String mensagem(List<String> missing) {
    return "A aplicação não tem organization-iam ligada no Zero (faltam "
        + String.join(", ", missing)
        + "). Ligue com `zero services enable organization-iam` e publique. Fora da plataforma não há identidade da organização.";
  }
}
