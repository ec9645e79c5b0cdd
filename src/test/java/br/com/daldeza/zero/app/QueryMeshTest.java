/*
 * Tests QueryMesh against a fresh BrokerStandIn for each test. Setup signs one assertion and
 * creates the table pessoas with two rows through querymesh itself. The tests cover sync and async
 * results, requests refused for blank SQL, a missing broker URL or a bad timeout, and how error
 * envelopes become typed exceptions. For the envelope cases a scripted local server stands in for
 * the broker: a Resposta holds its status and body and is rewritten between calls. JwksTest reuses
 * that server and its request count.
 */
package br.com.daldeza.zero.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QueryMeshTest {

  /** O que o servidor de {@link #servidor(Resposta)} responde, e quantos pedidos recebeu. */
  static final class Resposta {
    /**
     * Volatile because the server's handler thread reads status and body and bumps the count while
     * the test thread rewrites them and reads the count.
     */
    volatile int status;
    volatile String corpo;
    volatile int pedidos;

    Resposta(int status, String corpo) {
      this.status = status;
      this.corpo = corpo;
    }
  }

  /** Um servidor local que responde a qualquer pedido o status e o corpo que o teste pedir. */
  static HttpServer servidor(Resposta resposta) throws IOException {
    HttpServer servidor =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    servidor.createContext(
        "/",
        t -> {
          // Every request on any path is counted, before the reply is sent.
          resposta.pedidos++;
          byte[] corpo = resposta.corpo.getBytes(StandardCharsets.UTF_8);
          // With an empty body the length is 0, which HttpServer takes as a chunked reply that
          // carries no bytes.
          t.sendResponseHeaders(resposta.status, corpo.length);
          t.getResponseBody().write(corpo);
          t.close();
        });
    servidor.start();
    return servidor;
  }

  static String url(HttpServer servidor) {
    return "http://localhost:" + servidor.getAddress().getPort();
  }

  private BrokerStandIn broker;
  private QueryMesh querymesh;
  private Map<String, String> headers;

  @BeforeEach
  void subir() throws Exception {
    // A new broker per test also means a new in-memory H2 database, so creating pessoas again does
    // not clash.
    broker = BrokerStandIn.iniciar(0);
    querymesh = NNumbersTest.iniciar(broker, broker.url()).querymesh();
    headers = Map.of("x-nnumbers-identity", AuthTest.token(broker, AuthTest.reivindicacoes()));
    querymesh.query(headers, "create table pessoas(id int, nome varchar(20))");
    querymesh.query(headers, "insert into pessoas values (1, 'Ana'), (2, 'Bia')");
  }

  @AfterEach
  void parar() throws Exception {
    broker.parar();
  }

  private static final String SELECT = "select id, nome from pessoas order by id";
  /**
   * maxRows(1) cuts the two inserted rows down to one, so PRIMEIRA holds only Ana.
   */
  private static final QueryOptions UMA_LINHA =
      QueryOptions.builder().maxRows(1).timeout(Duration.ofSeconds(10)).build();
  /**
   * Column names are upper case and the types are INTEGER and CHARACTER VARYING, as H2 reports
   * them. The id is 1L because the result holds it as a Long, and an Integer 1 would not be equal.
   */
  private static final QueryResult PRIMEIRA =
      new QueryResult(
          List.of(new Column("ID", "INTEGER"), new Column("NOME", "CHARACTER VARYING")),
          List.of(List.of(1L, "Ana")));

  @Test
  void consultaRodaNoBrokerEmNomeDoUsuario() {
    assertEquals(PRIMEIRA, querymesh.query(headers, SELECT, UMA_LINHA));

    QueryMeshException e =
        assertThrows(QueryMeshException.class, () -> querymesh.query(headers, "select nada"));
    assertEquals(422, e.status());
    assertFalse(e.retryable());
    // Without the identity header the call fails as unauthenticated rather than as a query
    // failure.
    assertThrows(UnauthenticatedException.class, () -> querymesh.query(Map.of(), SELECT));
  }

  @Test
  void consultaAssincronaDaOMesmoResultado() throws Exception {
    assertEquals(PRIMEIRA, querymesh.queryAsync(headers, SELECT, UMA_LINHA).get());
  }

  @Test
  void consultaRecusadaAntesDeQualquerPedido() throws Exception {
    // Init succeeds with an empty broker URL; the missing variable is only reported when a query
    // is made.
    QueryMesh semBroker = NNumbersTest.iniciar(broker, "").querymesh();

    QueryMeshException vazia =
        assertThrows(QueryMeshException.class, () -> querymesh.query(headers, "  "));
    assertEquals(422, vazia.status());
    assertFalse(vazia.retryable());
    AppConfigurationException semUrl =
        assertThrows(AppConfigurationException.class, () -> semBroker.query(headers, "select 1"));
    assertEquals(List.of("NNUMBERS_BROKER_URL"), semUrl.missing());

    // The async forms do not throw: the same failures come in the future.
    CompletableFuture<QueryResult> futuro = querymesh.queryAsync(headers, "");
    assertInstanceOf(
        QueryMeshException.class, assertThrows(ExecutionException.class, futuro::get).getCause());
    futuro = semBroker.queryAsync(headers, "select 1");
    assertInstanceOf(
        AppConfigurationException.class,
        assertThrows(ExecutionException.class, futuro::get).getCause());

    // Both a zero and a negative timeout are refused by build.
    for (Duration prazo : List.of(Duration.ZERO, Duration.ofSeconds(-1))) {
      assertThrows(
          IllegalArgumentException.class, () -> QueryOptions.builder().timeout(prazo).build());
    }
  }

  @Test
  void envelopeDeErroViraExcecaoTipada() throws Exception {
    Resposta resposta = new Resposta(200, "");
    HttpServer outro = servidor(resposta);
    try {
      QueryMesh mesh = NNumbersTest.iniciar(broker, url(outro)).querymesh();
      // The expected status can differ from the HTTP one. A 400 with an empty envelope gives 422,
      // a 500 with a body that is not JSON gives 503, and a 200 with rows but no columns gives
      // 422.
      record Caso(int status, String corpo, Class<?> tipo, int statusEsperado) {}
      List<Caso> casos =
          List.of(
              new Caso(409, "{\"code\":\"ORGANIZATION_INTEGRATION_NOT_CONFIGURED\",\"message\":\"m\"}",
                  QueryMeshNotConfiguredException.class, 409),
              new Caso(409, "{\"code\":\"QUERYMESH_NOT_ENABLED\"}", QueryMeshNotEnabledException.class, 409),
              new Caso(502, "{\"code\":\"QUERYMESH_IDENTITY_REJECTED\",\"message\":\"m\"}",
                  QueryMeshIdentityRejectedException.class, 502),
              new Caso(403, "{\"code\":\"QUERYMESH_ACCESS_DENIED\",\"message\":\"m\"}",
                  QueryMeshAccessDeniedException.class, 403),
              new Caso(503, "{\"code\":\"QUERYMESH_UNAVAILABLE\"}", QueryMeshException.class, 503),
              new Caso(503, "{\"code\":\"APPLICATION_IDENTITY_NOT_READY\"}", QueryMeshException.class, 503),
              new Caso(400, "{}", QueryMeshException.class, 422),
              new Caso(500, "falhou", QueryMeshException.class, 503),
              new Caso(200, "{\"rows\":[]}", QueryMeshException.class, 422));
      for (Caso caso : casos) {
        resposta.status = caso.status();
        resposta.corpo = caso.corpo();
        ZeroAppException e = assertThrows(ZeroAppException.class, () -> mesh.query(headers, SELECT));
        // getClass is compared exactly, so a subclass would fail the cases that expect plain
        // QueryMeshException; the body labels the failure.
        assertEquals(caso.tipo(), e.getClass(), caso.corpo());
        assertEquals(caso.statusEsperado(), e.status(), caso.corpo());
      }
      // The message comes from the envelope's message field; when the field is absent,
      // MENSAGEM_PADRAO is used instead.
      resposta.status = 502;
      resposta.corpo = "{\"code\":\"QUERYMESH_IDENTITY_REJECTED\",\"message\":\"m\"}";
      assertEquals("m", assertThrows(ZeroAppException.class, () -> mesh.query(headers, SELECT)).getMessage());
      resposta.corpo = "{\"code\":\"QUERYMESH_IDENTITY_REJECTED\"}";
      assertEquals(
          QueryMeshIdentityRejectedException.MENSAGEM_PADRAO,
          assertThrows(ZeroAppException.class, () -> mesh.query(headers, SELECT)).getMessage());
    } finally {
      // Stopped in finally so the port is freed even when a case fails; the check below relies on
      // the server being stopped.
      outro.stop(0);
    }

    // Nothing listens there any more: the broker cannot be reached.
    QueryMeshException e =
        assertThrows(
            QueryMeshException.class,
            () -> NNumbersTest.iniciar(broker, url(outro)).querymesh().query(headers, SELECT));
    // A broker that cannot be reached counts as retryable, unlike the 422 query failures above.
    assertTrue(e.retryable());
  }
}
