package br.com.daldeza.zero.app;

import java.time.Duration;

/**
 * Ajustes da consulta. São opcionais — {@link #defaults()} é a escolha sem detalhes.
 *
 * @param maxRows limite de linhas enviado à plataforma; quando nulo, não é enviado
 * @param timeout {@code Duration} positivo para o pedido; quando nulo, o pedido não tem
 *        prazo próprio
 */
public record QueryOptions(Integer maxRows, Duration timeout) {

    /**
     * A single shared instance, which is fine because the record is immutable.
     */
    private static final QueryOptions PADRAO = new QueryOptions(null, null);

    public QueryOptions {
        // Zero is rejected along with negative values. maxRows is not checked, so any Integer,
        // including a negative one, is sent as is.
        if (timeout != null && (timeout.isZero() || timeout.isNegative())) {
            throw new IllegalArgumentException("o timeout precisa ser positivo");
        }
    }

    /** Sem limite de linhas nem prazo próprios. */
    public static QueryOptions defaults() {
        return PADRAO;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Construtor incremental. */
    public static final class Builder {
        private Integer maxRows;
        private Duration timeout;

        private Builder() {}

        /** Limite de linhas da consulta. */
        public Builder maxRows(Integer maxRows) {
            this.maxRows = maxRows;
            return this;
        }

        /** Prazo do pedido. */
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public QueryOptions build() {
            // Validation happens here through the record constructor, so a bad timeout fails at
            // build(), not at timeout().
            return new QueryOptions(maxRows, timeout);
        }
    }
}
