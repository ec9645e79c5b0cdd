package br.com.daldeza.zero.app;

import java.util.Objects;

/**
 * A aplicação: o que a plataforma sabe a seu respeito e do seu ambiente.
 *
 * @param appId a aplicação.
 * @param org a organização deste deploy.
 * @param auth o guarda de entrada.
 * @param querymesh o cliente do banco.
 */
public record AppContext(String appId, Organization org, Auth auth, QueryMesh querymesh) {

  /**
   * All four parts are required. A null fails here, at construction, with the component's name as
   * the message.
   */
  public AppContext {
    Objects.requireNonNull(appId, "appId");
    Objects.requireNonNull(org, "org");
    Objects.requireNonNull(auth, "auth");
    Objects.requireNonNull(querymesh, "querymesh");
  }
}
