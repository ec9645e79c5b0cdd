package br.com.daldeza.zero.app;

import java.net.http.HttpClient;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Amarra a organização à instalação.
 *
 * <p>{@link #init()} usa as opções padrão; {@link #init(InitOptions)} recebe os dados por
 * {@link InitOptions}. Em ambos os casos a partida falha, listando o que faltou, em vez de subir
 * sem a configuração.
 */
public final class NNumbers {

  private static final List<String> OBRIGATORIAS =
      List.of(
          "NNUMBERS_APP_ID",
          "NNUMBERS_ORG_ID",
          "NNUMBERS_ORG_SLUG",
          "NNUMBERS_IDENTITY_ISSUER",
          "NNUMBERS_IDENTITY_JWKS");

  private NNumbers() {}

  /** Usa {@link InitOptions#defaults()}. Falha, listando tudo o que falta, se a partida não bater. */
  public static AppContext init() {
    return init(InitOptions.defaults());
  }

  public static AppContext init(InitOptions options) {
    Objects.requireNonNull(options, "options");
    Map<String, String> env = options.env();

    // Every missing name is collected before failing, so a single start-up error lists all of
    // them. An empty value counts as missing.
    List<String> faltando = new ArrayList<>();
    for (String nome : OBRIGATORIAS) {
      String valor = env.get(nome);
      if (valor == null || valor.isEmpty()) faltando.add(nome);
    }
    if (!faltando.isEmpty()) throw new AppConfigurationException(faltando);

    String appId = env.get("NNUMBERS_APP_ID");
    Organization org = new Organization(env.get("NNUMBERS_ORG_ID"), env.get("NNUMBERS_ORG_SLUG"));
    String issuer = env.get("NNUMBERS_IDENTITY_ISSUER");

    Clock clock = options.clock();
    // Without a client, one default HttpClient is created and shared by key fetching and queries.
    HttpClient http = options.httpClient() == null ? HttpClient.newHttpClient() : options.httpClient();
    Jwks jwks = new Jwks(env.get("NNUMBERS_IDENTITY_JWKS"), http, clock);

    AuthImpl auth = new AuthImpl(appId, org, issuer, jwks, clock);
    QueryMeshImpl querymesh =
        new QueryMeshImpl(nuloSeVazio(env.get("NNUMBERS_BROKER_URL")), http, auth);
    return new AppContext(appId, org, auth, querymesh);
  }

  private static String nuloSeVazio(String valor) {
    return valor == null || valor.isEmpty() ? null : valor;
  }
}
