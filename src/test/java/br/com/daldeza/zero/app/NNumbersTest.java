/*
 * Builds the NNUMBERS_* environment of a deploy and starts an AppContext from it through
 * NNumbers.init; AuthTest and QueryMeshTest start their apps through these helpers. The test
 * checks that the app id and organization are read from that map. It also checks that a single
 * AppConfigurationException names every missing variable.
 */
package br.com.daldeza.zero.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NNumbersTest {

  /** O ambiente de um deploy, com o emissor, o JWKS e o broker dados; broker nulo fica de fora. */
  static Map<String, String> ambiente(String issuer, String jwks, String broker) {
    Map<String, String> env = new HashMap<>();
    env.put("NNUMBERS_APP_ID", "app-1");
    env.put("NNUMBERS_ORG_ID", "org-1");
    env.put("NNUMBERS_ORG_SLUG", "acme");
    env.put("NNUMBERS_IDENTITY_ISSUER", issuer);
    env.put("NNUMBERS_IDENTITY_JWKS", jwks);
    // A null broker is stored as a null value under its key; HashMap accepts that, where Map.of
    // would throw.
    env.put("NNUMBERS_BROKER_URL", broker);
    return env;
  }

  static AppContext iniciar(String issuer, String jwks, String broker) {
    return NNumbers.init(InitOptions.defaults().env(ambiente(issuer, jwks, broker)));
  }

  /** A aplicação com a identidade do substituto do broker e o broker dado. */
  static AppContext iniciar(BrokerStandIn identidade, String broker) {
    Map<String, String> env = identidade.ambiente();
    // Only the issuer and JWKS address come from the BrokerStandIn, so callers can give another
    // broker URL. QueryMeshTest passes an empty one and the address of a separate server.
    return iniciar(env.get("NNUMBERS_IDENTITY_ISSUER"), env.get("NNUMBERS_IDENTITY_JWKS"), broker);
  }

  @Test
  void partidaListaTudoQueFaltaNumaSoExcecao() {
    AppContext app = iniciar("https://id.exemplo", "https://id.exemplo/jwks", null);
    assertEquals("app-1", app.appId());
    assertEquals(new Organization("org-1", "acme"), app.org());

    Map<String, String> env = ambiente("", "https://id.exemplo/jwks", null);
    env.put("NNUMBERS_APP_ID", "");
    env.remove("NNUMBERS_ORG_SLUG");
    AppConfigurationException e =
        assertThrows(
            AppConfigurationException.class,
            () -> NNumbers.init(InitOptions.defaults().env(env)));
    // An empty value and a removed key both count as missing, while the null broker URL is not
    // listed.
    assertEquals(
        List.of("NNUMBERS_APP_ID", "NNUMBERS_ORG_SLUG", "NNUMBERS_IDENTITY_ISSUER"), e.missing());
    assertEquals("ORGANIZATION_IAM_NOT_ENABLED", e.code());
    assertEquals(500, e.status());
  }
}
