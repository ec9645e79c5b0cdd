/*
 * Runs the library from the command line. It starts an AppContext and resolves the user from the
 * assertion sent in the identity header, then prints that user. It then sends each later argument
 * as SQL through querymesh with the same headers and prints the column names and rows separated by
 * tabs. Any ZeroAppException ends the run: it prints status, code and message, adds the login path
 * for an unauthenticated user, and exits with code 1.
 */
package br.com.daldeza.zero.app.example;

import br.com.daldeza.zero.app.AppContext;
import br.com.daldeza.zero.app.Column;
import br.com.daldeza.zero.app.NNumbers;
import br.com.daldeza.zero.app.QueryResult;
import br.com.daldeza.zero.app.UnauthenticatedException;
import br.com.daldeza.zero.app.User;
import br.com.daldeza.zero.app.ZeroAppException;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Exemplo de uso da biblioteca, como uma aplicação: o primeiro argumento é a asserção da
 * requisição; cada argumento seguinte é SQL rodado em nome desse usuário.
 */
public final class Example {

  private Example() {}

  public static void main(String[] args) {
    try {
      AppContext app = NNumbers.init();
      // Without arguments the header value is empty, and AuthTest checks that requireUser rejects
      // an empty value with UnauthenticatedException.
      Map<String, String> headers = Map.of("x-nnumbers-identity", args.length > 0 ? args[0] : "");
      User usuario = app.auth().requireUser(headers, "/");
      System.out.println(
          "usuário " + usuario.id() + " (" + usuario.name() + "), organização "
              + usuario.organization().slug() + ", iam " + usuario.iam());
      for (int i = 1; i < args.length; i++) {
        QueryResult resultado = app.querymesh().query(headers, args[i]);
        System.out.println("> " + args[i]);
        System.out.println(
            resultado.columns().stream().map(Column::name).collect(Collectors.joining("\t")));
        for (var linha : resultado.rows()) {
          // String.valueOf prints a null cell as the text null.
          System.out.println(linha.stream().map(String::valueOf).collect(Collectors.joining("\t")));
        }
      }
    } catch (ZeroAppException e) {
      System.out.println(e.status() + " " + e.code() + ": " + e.getMessage());
      if (e instanceof UnauthenticatedException u) System.out.println("login: " + u.loginPath());
      System.exit(1);
    }
  }
}
