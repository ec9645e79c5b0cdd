package br.com.daldeza.zero.app;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** Implementação de {@link QueryMesh} sobre {@link HttpClient}. */
final class QueryMeshImpl implements QueryMesh {

    private static final String CAMINHO_DA_CONSULTA = "/v1/querymesh/query";

    private final String brokerUrl;
    private final HttpClient http;
    private final Auth auth;

    QueryMeshImpl(String brokerUrl, HttpClient http, Auth auth) {
        this.brokerUrl = brokerUrl;
        this.http = http;
        this.auth = auth;
    }

    @Override
    public QueryResult query(HeaderSource headers, String sql) {
        return query(headers, sql, QueryOptions.defaults());
    }

    @Override
    public QueryResult query(HeaderSource headers, String sql, QueryOptions options) {
        // A null options fails here, before the SQL, broker URL or session are checked.
        Objects.requireNonNull(options, "options");
        // A assertiva identifica o usuário do chamador na plataforma.
        String assercao = assercaoConferida(headers, sql);

        HttpRequest pedido = montar(assercao, sql, options);
        final HttpResponse<String> resposta;
        try {
            resposta = http.send(pedido, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new QueryMeshException("a plataforma não respondeu (" + e.getMessage() + ")", true);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code up the stack still sees the interruption; the
            // failure is still reported as transient.
            Thread.currentThread().interrupt();
            throw new QueryMeshException("a plataforma não respondeu (interrompido)", true);
        }
        return interpretar(resposta);
    }

    @Override
    public QueryResult query(Map<String, ?> headers, String sql) {
        return query(Headers.of(headers), sql, QueryOptions.defaults());
    }

    @Override
    public QueryResult query(Map<String, ?> headers, String sql, QueryOptions options) {
        return query(Headers.of(headers), sql, options);
    }

    @Override
    public CompletableFuture<QueryResult> queryAsync(HeaderSource headers, String sql, QueryOptions options) {
        Objects.requireNonNull(options, "options");
        final HttpRequest pedido;
        try {
            String assercao = assercaoConferida(headers, sql); // falha cedo, como o query
            pedido = montar(assercao, sql, options);
        } catch (RuntimeException e) {
            // Validation failures reach the caller through the future, so queryAsync itself does
            // not throw for them.
            return CompletableFuture.failedFuture(e);
        }

        CompletableFuture<QueryResult> resultado = new CompletableFuture<>();
        CompletableFuture<HttpResponse<String>> envio = http.sendAsync(pedido,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Quem espera o resultado precisa poder desistir: cancelar o resultado
        // cancela também o envio. Se o envio já tivesse acabado, cancelar é
        // inofensivo — não há o que abortar.
        resultado.whenComplete((r, falha) -> {
            if (resultado.isCancelled()) envio.cancel(true);
        });
        envio.whenComplete((resposta, falha) -> {
            if (falha != null) {
                // Transport failures are unwrapped and marked transient; a cancelled send stays a
                // CancellationException.
                resultado.completeExceptionally(falhaDeRede(falha));
                return;
            }
            try {
                // If the caller already cancelled resultado, this complete is a no-op.
                resultado.complete(interpretar(resposta));
            } catch (RuntimeException e) {
                // Contract and platform errors from interpretar go into the future instead of
                // being lost inside the callback.
                resultado.completeExceptionally(e);
            }
        });
        return resultado;
    }

    @Override
    public CompletableFuture<QueryResult> queryAsync(Map<String, ?> headers, String sql, QueryOptions options) {
        return queryAsync(Headers.of(headers), sql, options);
    }

    // --- montagem ------------------------------------------------------------------------------

    /**
     * Confere o chamador e devolve a assertiva — antes de qualquer chamada, para que o erro de
     * gate caia no mesmo ponto na versão síncrona e na assíncrona (onde a falha chega no
     * {@code future}). Sem sessão ou sem assertiva: {@code UnauthenticatedException}.
     */
    private String assercaoConferida(HeaderSource headers, String sql) {
        if (sql == null || sql.isBlank()) {
            throw new QueryMeshException("a consulta está vazia", false);
        }
        // O querymesh vive no broker; sem URL não há aonde ir.
        if (brokerUrl == null) throw new AppConfigurationException(List.of("NNUMBERS_BROKER_URL"));
        // The order of checks is blank SQL, then broker URL, then session, then assertion, so an
        // empty query never reaches auth.
        Optional<User> pessoa = auth.user(headers);
        if (pessoa.isEmpty()) throw new UnauthenticatedException(auth.loginPath());
        String assercao = Headers.identity(headers);
        // A session with no identity assertion is treated like no session, since the request
        // cannot be sent without the header.
        if (assercao == null) throw new UnauthenticatedException(auth.loginPath());
        return assercao;
    }

    /**
     * Monta o POST do querymesh — o mesmo nos dois modos, assim a forma da conversa com a
     * plataforma não pode se bifurcar entre síncrona e assíncrona.
     */
    private HttpRequest montar(String assercao, String sql, QueryOptions options) {
        Map<String, Object> corpo = new LinkedHashMap<>();
        corpo.put("sql", sql);
        // max_rows is left out of the body when unset; LinkedHashMap keeps "sql" first in the
        // JSON.
        if (options.maxRows() != null) corpo.put("max_rows", options.maxRows());

        final URI destino;
        try {
            destino = URI.create(urlDoBroker() + CAMINHO_DA_CONSULTA);
        } catch (IllegalArgumentException e) {
            throw new QueryMeshException("NNUMBERS_BROKER_URL não é uma URL válida (" + e.getMessage() + ")", false);
        }

        HttpRequest.Builder construtor = HttpRequest.newBuilder(destino)
                .header("content-type", "application/json")
                .header(Headers.IDENTIDADE, assercao)
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(corpo), StandardCharsets.UTF_8));
        // Without a timeout the request has no deadline of its own.
        if (options.timeout() != null) construtor.timeout(options.timeout());
        return construtor.build();
    }

    private String urlDoBroker() {
        return brokerUrl.endsWith("/") ? brokerUrl.substring(0, brokerUrl.length() - 1) : brokerUrl;
    }

    /** Lê a resposta crua e devolve o resultado, ou lança o que a plataforma recusou. */
    private QueryResult interpretar(HttpResponse<String> resposta) {
        Map<String, Object> corpo;
        try {
            // An unparseable body becomes an empty map. A 2xx then fails the contract check, and
            // an error status falls back to "HTTP <status>".
            corpo = Json.parseObject(resposta.body());
        } catch (Json.JsonException e) {
            corpo = Map.of();
        }

        int status = resposta.statusCode();
        // Only 2xx counts as success; any other status, 3xx included, becomes an error.
        if (status >= 200 && status < 300) {
            List<Object> colunas = Json.asList(corpo.get("columns"));
            List<Object> linhas = Json.asList(corpo.get("rows"));
            // Both keys are required, but empty lists are valid and give a result with no columns
            // or rows.
            if (colunas == null || linhas == null) {
                throw new QueryMeshException("a resposta da plataforma veio fora do contrato", false);
            }
            List<Column> colunasLidas = new ArrayList<>(colunas.size());
            for (Object item : colunas) {
                Map<String, Object> coluna = Json.asObject(item);
                if (coluna == null) {
                    throw new QueryMeshException("a resposta da plataforma veio fora do contrato", false);
                }
                colunasLidas.add(new Column(Json.text(coluna, "name"), Json.text(coluna, "type")));
            }
            List<List<Object>> linhasLidas = new ArrayList<>(linhas.size());
            for (Object item : linhas) {
                List<Object> linha = Json.asList(item);
                if (linha == null) {
                    throw new QueryMeshException("a resposta da plataforma veio fora do contrato", false);
                }
                linhasLidas.add(linha);
            }
            return new QueryResult(colunasLidas, linhasLidas);
        }
        throw erroDaConsulta(status, corpo);
    }

    /**
     * Traduz o envelope de erro do querymesh. Sem código, o erro é transitório só quando o
     * status é 5xx.
     */
    private ZeroAppException erroDaConsulta(int status, Map<String, Object> corpo) {
        String codigo = Json.text(corpo, "code");
        String mensagem = Json.text(corpo, "message");
        // For example, a 502 with no message gives the text "HTTP 502".
        String texto = mensagem == null ? "HTTP " + status : mensagem;
        if (codigo == null) {
            // With no code, 5xx is transient and 4xx is not.
            return new QueryMeshException(texto, status >= 500);
        }
        return switch (codigo) {
            // The backend message is dropped; the exception carries its own fixed text and the
            // login path.
            case "USER_SESSION_REQUIRED" -> new UnauthenticatedException(auth.loginPath());
            case "IDENTITY_ASSERTION_INVALID" -> new IdentityAssertionException(texto);
            case "ORGANIZATION_INTEGRATION_NOT_CONFIGURED" -> new QueryMeshNotConfiguredException(texto);
            case "QUERYMESH_NOT_ENABLED" -> new QueryMeshNotEnabledException(texto);
            // This receives the raw message, which may be null, not the "HTTP <status>" fallback.
            case "QUERYMESH_IDENTITY_REJECTED" -> new QueryMeshIdentityRejectedException(mensagem);
            case "QUERYMESH_ACCESS_DENIED" -> new QueryMeshAccessDeniedException(texto);
            // Indisponibilidade passageira: mesmo tratamento da queda de conexão.
            case "QUERYMESH_UNAVAILABLE", "APPLICATION_IDENTITY_NOT_READY" -> new QueryMeshException(texto, true);
            default -> new QueryMeshException(texto, status >= 500);
        };
    }

    /**
     * Normaliza a falha assíncrona: {@link CompletionException} embrulha o que derrubou a
     * conversa; o chamador deve ver a causa. Erro de transporte é transitório, e o
     * cancelamento segue como {@link CancellationException}, sem tradução.
     */
    private static RuntimeException falhaDeRede(Throwable falha) {
        Throwable causa = falha;
        // Only one CompletionException layer is unwrapped.
        if (causa instanceof CompletionException && causa.getCause() != null) causa = causa.getCause();
        if (causa instanceof CancellationException cancelamento) return cancelamento;
        return new QueryMeshException("a plataforma não respondeu (" + causa.getMessage() + ")", true);
    }
}
