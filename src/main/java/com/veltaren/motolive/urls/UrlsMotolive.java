package com.veltaren.motolive.urls;

public class UrlsMotolive {

    //  Busca Corridas
    public static final String RESOURCENAME = "corrida/";

    // ACEITA CORRIDA
    public static final String ACEITARCORRIDA = "http://api-server.example/api/v1/corrida/aceitarcorrida/";
    // REJEITA CORRIDA
    public static final String REJEITARCORRIDA = "http://api-server.example/api/v1/corrida/rejeitarcorrida/";
    // FINALIZA CORRIDA
    public static final String MTFINALIZARCORRIDA = "http://api-server.example/api/v1/corrida/mtfinalizarcorrida/";
    // CANCELA CORRIDA
    public static final String MTCANCELARCORRIDA = "http://api-server.example/api/v1/corrida/mtcancelarcorrida/";
    // AVALIAR CLIENTE
    public static final String AVALIARCLIENTE = "http://api-server.example/api/v1/avaliacao/";
    // EMERGENCIA
    public static final String EMERGENCIA = "http://api-server.example/api/v1/emergencia/";
    // CHECAR SE USUÁRIO É FUNCIONÁRIO ATIVO
    public static final String CHECKUSERACTIVETE = "http://api-server.example/api/v1/verify_funcionario/";
}
