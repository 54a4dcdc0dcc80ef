/*
 * Holds server address constants as public static strings. RESOURCENAME is a relative resource
 * path. The rest are absolute HTTPS URLs under one API v1 base, for the corrida, avaliacao,
 * emergencia and verify_funcionario endpoints. Each absolute URL ends with a slash.
 */
package com.veltaren.motolive.urls;

public class UrlsMotolive {

    //  Busca Corridas
    public static final String RESOURCENAME = "corrida/";

    // ACEITA CORRIDA
    public static final String ACEITARCORRIDA = "https://api-server.example/api/v1/corrida/aceitarcorrida/";
    // REJEITA CORRIDA
    public static final String REJEITARCORRIDA = "https://api-server.example/api/v1/corrida/rejeitarcorrida/";
    // FINALIZA CORRIDA
    public static final String MTFINALIZARCORRIDA = "https://api-server.example/api/v1/corrida/mtfinalizarcorrida/";
    // CANCELA CORRIDA
    public static final String MTCANCELARCORRIDA = "https://api-server.example/api/v1/corrida/mtcancelarcorrida/";
    // AVALIAR CLIENTE
    public static final String AVALIARCLIENTE = "https://api-server.example/api/v1/avaliacao/";
    // EMERGENCIA
    public static final String EMERGENCIA = "https://api-server.example/api/v1/emergencia/";
    // CHECAR SE USUÁRIO É FUNCIONÁRIO ATIVO
    public static final String CHECKUSERACTIVETE = "https://api-server.example/api/v1/verify_funcionario/";
}
