/*
 * Implementation of AppConfigStore.ExternalListener that adds no members.
 */
package app.ui;

import app.submit.AppConfigStore;

public class NoOpListener implements AppConfigStore.ExternalListener
{
}
