package br.com.daldeza.zero.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Substituto do broker da plataforma, para testes e para o exemplo; não é o broker de verdade.
 *
 * <p>A identidade é um substituto simples do login da plataforma: uma chave P-256 feita na
 * partida, publicada em {@code GET /jwks}, assina em {@code POST /token} as reivindicações que o
 * corpo traz. O querymesh faz o trabalho de verdade: {@code POST /v1/querymesh/query} confere a
 * asserção com essa chave e roda o SQL num banco H2 em memória, que vive enquanto o servidor vive.
 */
public final class BrokerStandIn {

  private static final String KID = "stand-in-1";

  private final HttpServer servidor;
  private final KeyPair chaves;
  private final Connection banco;

  private BrokerStandIn(int porta) throws IOException, GeneralSecurityException, SQLException {
    KeyPairGenerator gerador = KeyPairGenerator.getInstance("EC");
    gerador.initialize(new ECGenParameterSpec("secp256r1"));
    chaves = gerador.generateKeyPair();
    banco = DriverManager.getConnection("jdbc:h2:mem:");
    servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
    servidor.createContext("/jwks", t -> responder(t, 200, Json.write(jwks())));
    servidor.createContext("/token", t -> responder(t, 200, assinar(Json.parseObject(corpo(t)))));
    servidor.createContext("/v1/querymesh/query", this::consultar);
    servidor.start();
  }

  /** Sobe o substituto em {@code localhost}, na porta dada; 0 toma uma livre. */
  public static BrokerStandIn iniciar(int porta) throws Exception {
    return new BrokerStandIn(porta);
  }

  public static void main(String[] args) throws Exception {
    BrokerStandIn broker = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    broker.ambiente().forEach((nome, valor) -> System.out.println("export " + nome + "=" + valor));
    System.out.println("# POST " + broker.url() + "/token com as reivindicações em JSON assina uma asserção.");
  }

  /** O endereço do substituto. */
  public String url() {
    return "http://localhost:" + servidor.getAddress().getPort();
  }

  /** As variáveis NNUMBERS_* que apontam para o substituto. */
  public Map<String, String> ambiente() {
    Map<String, String> env = new LinkedHashMap<>();
    env.put("NNUMBERS_IDENTITY_ISSUER", url());
    env.put("NNUMBERS_IDENTITY_JWKS", url() + "/jwks");
    env.put("NNUMBERS_BROKER_URL", url());
    return env;
  }

  public void parar() throws SQLException {
    servidor.stop(0);
    banco.close();
  }

  // --- identidade ------------------------------------------------------------------------------

  private Map<String, Object> jwks() {
    ECPublicKey publica = (ECPublicKey) chaves.getPublic();
    Map<String, Object> chave = new LinkedHashMap<>();
    chave.put("kty", "EC");
    chave.put("crv", "P-256");
    chave.put("kid", KID);
    chave.put("x", coordenada(publica.getW().getAffineX()));
    chave.put("y", coordenada(publica.getW().getAffineY()));
    return Map.of("keys", List.of(chave));
  }

  /** A coordenada em 32 bytes sem sinal, em base64url. */
  private static String coordenada(BigInteger valor) {
    byte[] bytes = valor.toByteArray();
    byte[] saida = new byte[32];
    int n = Math.min(bytes.length, 32);
    System.arraycopy(bytes, bytes.length - n, saida, 32 - n, n);
    return base64url(saida);
  }

  /** Assina as reivindicações, completando iss, iat, nbf, exp e jti que faltarem. */
  private String assinar(Map<String, Object> reivindicacoes) {
    long agora = System.currentTimeMillis() / 1000;
    Map<String, Object> campos = new LinkedHashMap<>(reivindicacoes);
    campos.putIfAbsent("iss", url());
    campos.putIfAbsent("iat", agora);
    campos.putIfAbsent("nbf", campos.get("iat"));
    campos.putIfAbsent("exp", Json.integer(campos, "iat") + Assertion.PRAZO_MAXIMO_S);
    campos.putIfAbsent("jti", UUID.randomUUID().toString());
    String cabecalho = Json.write(Map.of("alg", "ES256", "typ", Assertion.TIPO_DA_ASSERCAO, "kid", KID));
    String assinado = base64url(bytes(cabecalho)) + "." + base64url(bytes(Json.write(campos)));
    try {
      Signature assinador = Signature.getInstance("SHA256withECDSAinP1363Format");
      assinador.initSign(chaves.getPrivate());
      assinador.update(bytes(assinado));
      return assinado + "." + base64url(assinador.sign());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Se a asserção é desta chave e ainda vale. */
  private boolean confere(String assercao) {
    String[] partes = assercao.split("\\.", -1);
    if (partes.length != 3) return false;
    try {
      Signature verificador = Signature.getInstance("SHA256withECDSAinP1363Format");
      verificador.initVerify(chaves.getPublic());
      verificador.update(bytes(partes[0] + "." + partes[1]));
      if (!verificador.verify(Base64.getUrlDecoder().decode(partes[2]))) return false;
      String campos = new String(Base64.getUrlDecoder().decode(partes[1]), StandardCharsets.UTF_8);
      Long exp = Json.integer(Json.parseObject(campos), "exp");
      return exp != null && exp > System.currentTimeMillis() / 1000;
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return false;
    }
  }

  // --- querymesh -------------------------------------------------------------------------------

  private void consultar(HttpExchange t) throws IOException {
    String assercao = t.getRequestHeaders().getFirst(Headers.IDENTIDADE);
    if (assercao == null || assercao.isEmpty()) {
      responder(t, 401, erro("USER_SESSION_REQUIRED", "sem asserção"));
      return;
    }
    if (!confere(assercao)) {
      responder(t, 401, erro("IDENTITY_ASSERTION_INVALID", "a asserção não confere"));
      return;
    }
    Map<String, Object> pedido = Json.parseObject(corpo(t));
    Long maxRows = Json.integer(pedido, "max_rows");
    Map<String, Object> resultado = new LinkedHashMap<>();
    synchronized (banco) {
      try (Statement comando = banco.createStatement()) {
        if (maxRows != null) comando.setMaxRows(maxRows.intValue());
        List<Object> colunas = new ArrayList<>();
        List<Object> linhas = new ArrayList<>();
        if (comando.execute(Json.text(pedido, "sql"))) {
          try (ResultSet rs = comando.getResultSet()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
              colunas.add(Map.of("name", meta.getColumnLabel(i), "type", meta.getColumnTypeName(i)));
            }
            while (rs.next()) {
              List<Object> linha = new ArrayList<>();
              for (int i = 1; i <= meta.getColumnCount(); i++) linha.add(valorJson(rs.getObject(i)));
              linhas.add(linha);
            }
          }
        }
        resultado.put("columns", colunas);
        resultado.put("rows", linhas);
      } catch (SQLException e) {
        responder(t, 422, erro("QUERYMESH_QUERY_FAILED", e.getMessage()));
        return;
      }
    }
    responder(t, 200, Json.write(resultado));
  }

  /** Números, textos, booleanos e nulo seguem como são; o resto vira texto. */
  private static Object valorJson(Object valor) {
    return valor == null || valor instanceof Number || valor instanceof Boolean || valor instanceof String
        ? valor
        : String.valueOf(valor);
  }

  // --- HTTP ------------------------------------------------------------------------------------

  private static String erro(String codigo, String mensagem) {
    Map<String, Object> envelope = new LinkedHashMap<>();
    envelope.put("code", codigo);
    envelope.put("message", mensagem);
    return Json.write(envelope);
  }

  private static String corpo(HttpExchange t) throws IOException {
    return new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void responder(HttpExchange t, int status, String corpo) throws IOException {
    byte[] bytes = bytes(corpo);
    t.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
    t.sendResponseHeaders(status, bytes.length);
    try (OutputStream saida = t.getResponseBody()) {
      saida.write(bytes);
    }
  }

  private static byte[] bytes(String texto) {
    return texto.getBytes(StandardCharsets.UTF_8);
  }

  private static String base64url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
