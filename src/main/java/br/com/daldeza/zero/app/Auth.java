package br.com.daldeza.zero.app;

import java.util.Map;
import java.util.Optional;

/**
 * O guarda de entrada de requisição. A identidade chega nos cabeçalhos da requisição.
 *
 * <p>Cada método tem duas formas: sobre {@link HeaderSource} e sobre {@code Map<String,?>}.
 */
public interface Auth {

  /**
   * O usuário desta requisição, se ela trouxe uma asserção.
   *
   * <p>Sem asserção, devolve vazio. Uma asserção que não confere lança
   * {@link IdentityAssertionException}.
   */
  Optional<User> user(HeaderSource headers);

  /**
   * O mesmo {@link #user(HeaderSource)}, sobre cabeçalhos em mapa. A caixa dos nomes não importa.
   */
  Optional<User> user(Map<String, ?> headers);

  /** O usuário, sem o qual a requisição não segue. Se não há um, leva-se ao login. */
  User requireUser(HeaderSource headers, String returnTo);

  /** O mesmo, sem destino para o redirect. */
  default User requireUser(HeaderSource headers) {
    // A null returnTo stands for "no destination". Implementations have to accept it.
    return requireUser(headers, null);
  }

  /** O mesmo {@link #requireUser(HeaderSource, String)}, sobre cabeçalhos em mapa. */
  User requireUser(Map<String, ?> headers, String returnTo);

  /** O mesmo {@link #requireUser(HeaderSource)}, sobre cabeçalhos em mapa. */
  default User requireUser(Map<String, ?> headers) {
    // Same as above: null means the login redirect carries no destination.
    return requireUser(headers, null);
  }

  /** A rota de entrada, com o destino {@code returnTo}. */
  String loginPath(String returnTo);

  /** A mesma rota de entrada, sem destino. */
  default String loginPath() {
    // Delegates with null. An implementation's loginPath(String) must handle a null destination.
    return loginPath(null);
  }

  /** A rota de saída. */
  String logoutPath();

  /** A rota da sessão. */
  String sessionPath();
}
