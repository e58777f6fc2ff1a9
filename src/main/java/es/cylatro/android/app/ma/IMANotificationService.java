package es.cylatro.android.app.ma;

/**
 * Names the notification service of MA: its class name is the action with which clients bind
 * {@link MABackgroundService}, whose onBind answers it with the {@link IMABackgroundService}
 * binder.
 */
public interface IMANotificationService {
}
