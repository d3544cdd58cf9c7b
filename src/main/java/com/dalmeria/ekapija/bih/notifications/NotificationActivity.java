/*
 * Routes a tapped push notification. It opens the news list first, then the tenders or events
 * screen for the message type: that item's details when the data holds an id, otherwise the type's
 * list. It then closes itself.
 */
package com.dalmeria.ekapija.bih.notifications;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.articles.ArticlesActivity;
import com.dalmeria.ekapija.bih.events.EventsActivity;
import com.dalmeria.ekapija.bih.tenders.TendersActivity;
import com.dalmeria.studio.data.Record;

public class NotificationActivity extends AppActivity {

    public void __Index(Record data) {

        Object item = data.getObject("id");
        Integer type = data.getInt("type_s");

        triggerAction(ArticlesActivity.class, "News");

        if (item != null) {

            triggerAction(type == NOTIFICATIONS_TENDERS ? TendersActivity.class : EventsActivity.class, "Details", data.getInt("id"));
        } else {

            triggerAction(type == NOTIFICATIONS_TENDERS ? TendersActivity.class : EventsActivity.class, "Index");
        }

        finish();
    }
}
