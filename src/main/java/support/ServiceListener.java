package support;

import com.ralbenex.mp.NeutronMPService;

/**
 * Told when the service is destroyed. The service holds at most one (NeutronMPService.listener).
 */
public interface ServiceListener {
	void onServiceDestroyed(NeutronMPService service);
}
