package br.com.daldeza.zero.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.Test;

class QueryMeshTest {

  @Test
  void consultaRecusadaAntesDeQualquerPedido() throws Exception {
    Map<String, String> headers = Map.of("x-nnumbers-identity", "a.b.c");
    QueryMesh comBroker =
        NNumbersTest.iniciar("https://id.exemplo", "https://id.exemplo/jwks", "https://broker.exemplo")
            .querymesh();
    QueryMesh semBroker =
        NNumbersTest.iniciar("https://id.exemplo", "https://id.exemplo/jwks", "").querymesh();

    QueryMeshException vazia =
        assertThrows(QueryMeshException.class, () -> comBroker.query(headers, "  "));
    assertEquals(422, vazia.status());
    assertFalse(vazia.retryable());
    AppConfigurationException semUrl =
        assertThrows(AppConfigurationException.class, () -> semBroker.query(headers, "select 1"));
    assertEquals(List.of("NNUMBERS_BROKER_URL"), semUrl.missing());

    // The async forms do not throw: the same failures come in the future.
    CompletableFuture<QueryResult> futuro = comBroker.queryAsync(headers, "");
    assertInstanceOf(
        QueryMeshException.class, assertThrows(ExecutionException.class, futuro::get).getCause());
    futuro = semBroker.queryAsync(headers, "select 1");
    assertInstanceOf(
        AppConfigurationException.class,
        assertThrows(ExecutionException.class, futuro::get).getCause());

    for (Duration prazo : List.of(Duration.ZERO, Duration.ofSeconds(-1))) {
      assertThrows(
          IllegalArgumentException.class, () -> QueryOptions.builder().timeout(prazo).build());
    }
  }
}
