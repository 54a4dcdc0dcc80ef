/*
 * Holds the ride-event values of the notificacao_tipo intent extra; NotificationReceiver opens the
 * app directly only for TIPO_CORRIDA_SOLICITADA.
 */
package com.veltaren.motolive.notificacao;

public class NotificacaoCorrida {
    public static final String TIPO_CORRIDA_SOLICITADA = "corrida";
    public static final String TIPO_CORRIDA_SEM_TAXISTA = "corrida_sem_taxista";
    public static final String TIPO_CORRIDA_ACEITA = "corrida_aceita";
    public static final String TIPO_CORRIDA_US_CANCELADA = "corrida_uscancelada";
    public static final String TIPO_CORRIDA_MT_CANCELADA = "corrida_mtcancelada";
    public static final String TIPO_CORRIDA_MT_FINALIZADA = "corrida_mtfinalizada";

}
