package br.com.daldeza.zero.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Resultado de uma consulta: as colunas e as linhas na ordem em que a consulta as
 * devolveu, guardadas em cópias imutáveis.
 */
public record QueryResult(List<Column> columns, List<List<Object>> rows) {
    public QueryResult {
        Objects.requireNonNull(columns, "columns");
        Objects.requireNonNull(rows, "rows");
        // List.copyOf rejects null columns. Rows are copied through ArrayList instead, because
        // cells may be JSON nulls.
        columns = List.copyOf(columns);
        List<List<Object>> copia = new ArrayList<>(rows.size());
        for (List<Object> linha : rows) {
            copia.add(Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(linha, "linha"))));
        }
        rows = Collections.unmodifiableList(copia);
    }
}
