package br.com.daldeza.zero.app;

/** O usuário da sessão da plataforma. */
public record User(String id, String username, String name, String email,
                   Boolean emailVerified, Organization organization, String iam, String sessionId) {}
