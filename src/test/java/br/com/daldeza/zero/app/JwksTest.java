/*
 * Checks when Jwks fetches its key set. It uses a Clock whose time is the mutable field agora, and
 * a QueryMeshTest server that counts requests. With the clock starting at 1 000 000 ms, the set is
 * still reused when it is exactly 300 000 ms old and is fetched again at 300 001 ms. An unknown
 * kid triggers a fetch only once more than 10 000 ms have passed since the last fetch.
 */
package br.com.daldeza.zero.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.net.http.HttpClient;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JwksTest {

  private long agora = 1_000_000;

  private final Clock relogio =
      new Clock() {
        @Override
        public ZoneId getZone() {
          return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zona) {
          return this;
        }

        @Override
        public Instant instant() {
          return Instant.ofEpochMilli(agora);
        }
      };

  private static String conjunto(String... kids) {
    List<Object> chaves = new ArrayList<>();
    for (String kid : kids) {
      chaves.add(Map.of("kty", "EC", "crv", "P-256", "kid", kid, "x", "a", "y", "b"));
    }
    return Json.write(Map.of("keys", chaves));
  }

  @Test
  void conjuntoGuardadoCincoMinutosEChaveNovaBuscadaNoMaximoACadaDezSegundos() throws Exception {
    QueryMeshTest.Resposta resposta = new QueryMeshTest.Resposta(200, conjunto("k1"));
    HttpServer servidor = QueryMeshTest.servidor(resposta);
    try {
      Jwks jwks = new Jwks(QueryMeshTest.url(servidor) + "/jwks", HttpClient.newHttpClient(), relogio);
      jwks.key("k1");
      // At 1 300 000 ms the set is exactly 300 000 ms old and still counts as fresh, so the
      // request count stays at 1.
      agora += 300_000;
      jwks.key("k1");
      assertEquals(1, resposta.pedidos);
      agora += 1;
      jwks.key("k1");
      assertEquals(2, resposta.pedidos);

      resposta.corpo = conjunto("k1", "k2");
      // k2 is asked for exactly 10 000 ms after the second fetch. That is not enough for another
      // fetch, so the old set, which lacks k2, makes key throw.
      agora += 10_000;
      assertThrows(IdentityAssertionException.class, () -> jwks.key("k2"));
      assertEquals(2, resposta.pedidos);
      agora += 1;
      assertEquals("k2", jwks.key("k2").kid());
      assertEquals(3, resposta.pedidos);
    } finally {
      servidor.stop(0);
    }
  }
}
