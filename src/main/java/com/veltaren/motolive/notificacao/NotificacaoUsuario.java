package com.veltaren.motolive.notificacao;

public class NotificacaoUsuario {
    // Informa que o usuario logado foi inativado
    public static final String TIPO_USUARIO_INATIVADO = "usuario_inativo";

    // Informa que o usuario logado foi ativado
    public static final String TIPO_USUARIO_ATIVADO = "usuario_ativado";
}
