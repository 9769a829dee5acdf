package com.lanteza.wms.admin;

/**
 * Management interface of AdminServerNotifier. The notifier exposes no attributes or
 * operations; it only broadcasts JMX notifications (for example connection licence limits).
 */
public interface AdminServerNotifierMBean
{
}
