/*
 * Maps an integer action code to a newly built task object, passing the same service, server
 * manager and parameter table to each constructor. WsgService calls it with the incoming event's
 * type and executes the result at once, so the codes here must match the event types that senders
 * use. Codes without a case, such as 8 and 28, fall through the switch and yield null.
 */
package com.torsavio.android.wsg;

import com.torsavio.android.wsgTasks.WsgGetAlertsTask;
import com.torsavio.android.wsgTasks.WsgNotifyRequestTask;
import com.torsavio.android.wsgTasks.WsgServerAbstractTask;
import com.torsavio.android.wsgTasks.WsgServerAccountSummaryTask;
import com.torsavio.android.wsgTasks.WsgServerAddAccountTask;
import com.torsavio.android.wsgTasks.WsgServerAddEndPointsTask;
import com.torsavio.android.wsgTasks.WsgServerDeleteEndPointTask;
import com.torsavio.android.wsgTasks.WsgServerGetDeviceAttributesTask;
import com.torsavio.android.wsgTasks.WsgServerGetEndPointTask;
import com.torsavio.android.wsgTasks.WsgServerGetEndPointsTask;
import com.torsavio.android.wsgTasks.WsgServerGetServerSupportedAttributesTask;
import com.torsavio.android.wsgTasks.WsgServerGetSharedContactTask;
import com.torsavio.android.wsgTasks.WsgServerGetSharedGroupTask;
import com.torsavio.android.wsgTasks.WsgServerGetTokensTask;
import com.torsavio.android.wsgTasks.WsgServerGetUserEventTask;
import com.torsavio.android.wsgTasks.WsgServerLinkAccountsTask;
import com.torsavio.android.wsgTasks.WsgServerModifyEndPointsTask;
import com.torsavio.android.wsgTasks.WsgServerSendAccountPropertiesTask;
import com.torsavio.android.wsgTasks.WsgServerSendUserEventTask;
import com.torsavio.android.wsgTasks.WsgServerUpdateAccountTask;
import com.torsavio.android.wsgTasks.wsgBuddyProfileTask.WsgServerGetBuddiesTask;
import com.torsavio.android.wsgTasks.wsgBuddyProfileTask.WsgServerGetBuddyPreferenceTask;
import com.torsavio.android.wsgTasks.wsgBuddyProfileTask.WsgServerGetProfileTask;
import com.torsavio.android.wsgTasks.wsgBuddyProfileTask.WsgServerModifyBuddiesTask;
import com.torsavio.android.wsgTasks.wsgBuddyProfileTask.WsgServerModifyBuddyPreferenceTask;
import com.torsavio.android.wsgTasks.wsgBuddyProfileTask.WsgServerModifyProfileTask;
import com.torsavio.android.wsgTasks.wsgContactTasks.WsgServerGetAddressBookTask;
import com.torsavio.android.wsgTasks.wsgGroupFavoriteTask.WsgServerGetGroupsTask;
import com.torsavio.android.wsgTasks.wsgGroupFavoriteTask.WsgServerGroupsAddTask;
import com.torsavio.android.wsgTasks.wsgGroupFavoriteTask.WsgServerGroupsOperationTask;
import com.torsavio.android.wsgTasks.wsgGroupFavoriteTask.WsgServerModifyContactTask;

import java.util.Hashtable;

/**
 *  Creates the Wsg task for a Wsg action type.
 *
 */
public class WsgActions {

	/**
	 * Instantiate the Wsg specific task based on the action type
	 */
	public static WsgServerAbstractTask createTask(int action, WsgService wsgService, WsgServerManager wsgServerManager, Hashtable<String, Object> params) {
        // Stays null when no case matches, and that null is what gets returned for unlisted codes.
        WsgServerAbstractTask wsgTask = null;
        // Cases are not in numeric order: 17, 20, 15 and 18 come after 19. Read the whole switch
        // before reusing a number.
        switch(action) {
        	case 1:
                // No parameter key is checked here; each constructor receives the event's table as
                // given.
                wsgTask = new WsgServerGetTokensTask(wsgService,wsgServerManager, params);
                break;
            case 2:
                // Code 2 and code 30 both build a WsgServerAccountSummaryTask. WsgService still
                // passes the original code to execute, so the task can tell the two apart.
                wsgTask = new WsgServerAccountSummaryTask(wsgService,wsgServerManager, params);
                break;
            case 3:
                wsgTask = new WsgServerAddAccountTask(wsgService,wsgServerManager, params);
                break;
            case 4:
                wsgTask = new WsgServerUpdateAccountTask(wsgService,wsgServerManager, params);
                break;
            case 5:
                wsgTask = new WsgServerGetEndPointsTask(wsgService,wsgServerManager, params);
                break;
            case 6:
                wsgTask = new WsgServerAddEndPointsTask(wsgService,wsgServerManager, params);
                break;
            case 7:
                wsgTask = new WsgServerModifyEndPointsTask(wsgService,wsgServerManager, params);
                break;
            // There is no case for code 8, so that code returns null.
            case 9:
                wsgTask = new WsgServerGetEndPointTask(wsgService,wsgServerManager, params);
                break;     
            case 10:            
                wsgTask = new WsgNotifyRequestTask(wsgService,wsgServerManager,params);
                break;
            case 11:
            	wsgTask = new WsgServerGetDeviceAttributesTask(wsgService,wsgServerManager, params);
                break;
            case 12:
            	wsgTask = new WsgServerGetServerSupportedAttributesTask(wsgService,wsgServerManager, params);
            	break;
            case 13:
                wsgTask = new WsgServerDeleteEndPointTask(wsgService,wsgServerManager, params);
                break;
            case 14:
                // Code 14 is the only case that builds a task from the contact tasks package.
                wsgTask = new WsgServerGetAddressBookTask(wsgService,wsgServerManager, params);
                break;
            case 16:
            	wsgTask = new WsgServerGetProfileTask(wsgService,wsgServerManager, params);
            	break;
            case 19:
            	wsgTask = new WsgServerModifyProfileTask(wsgService,wsgServerManager, params);
            	break;
          /** buddy list other part **/
            case 17:
            	// The switch matches by value, so placing this case out of order does not change
            	// behaviour.
            	wsgTask = new WsgServerGetBuddiesTask(wsgService,wsgServerManager, params);
            	break;
        	case 20:
        		wsgTask = new WsgServerModifyBuddiesTask(wsgService,wsgServerManager, params);
        		break;
        	case 15:
        		wsgTask = new WsgServerGetBuddyPreferenceTask(wsgService,wsgServerManager, params);
        		break;
        	case 18:
        		wsgTask = new WsgServerModifyBuddyPreferenceTask(wsgService,wsgServerManager, params);
        		break;
    	
        	// Codes 21 to 27 are contiguous and each builds a different task class.
        	case 21:
        		wsgTask = new WsgGetAlertsTask(wsgService,wsgServerManager, params);
        		break; 
        	case 22:
        		wsgTask = new WsgServerGroupsAddTask(wsgService,wsgServerManager, params);
        		break;
        	case 23:
        		wsgTask = new WsgServerModifyContactTask(wsgService,wsgServerManager, params);
        		break;        		
        	case 24:
        		wsgTask = new WsgServerGetGroupsTask(wsgService,wsgServerManager, params);
        		break;           		
        	case 25:
        		wsgTask = new WsgServerGroupsOperationTask(wsgService,wsgServerManager, params);
        		break;         		
        	case 26:
        		wsgTask = new WsgServerGetSharedContactTask(wsgService,wsgServerManager, params);
        		break;       
        	case 27:
        		wsgTask = new WsgServerGetSharedGroupTask(wsgService,wsgServerManager, params);
        		break;        		
        	// There is no case for code 28; it returns null, as does any code below 1 or above 33.
        	case 29:
        		wsgTask = new WsgServerSendUserEventTask(wsgService,wsgServerManager, params);
        		break;      
        	case 30:
	        	// Builds the same task class as case 2.
	        	wsgTask = new WsgServerAccountSummaryTask(wsgService,wsgServerManager, params);
	        	break; 
	        case 31:
		        wsgTask = new WsgServerGetUserEventTask(wsgService,wsgServerManager,params);
		        break;
		    case 32:
		        wsgTask = new WsgServerLinkAccountsTask(wsgService,wsgServerManager,params);
		        break;  
		    case 33:
		        wsgTask = new WsgServerSendAccountPropertiesTask(wsgService,wsgServerManager,params);
		        break;
        }
        // Each call returns a fresh task, and nothing is cached between calls.
        return wsgTask;
    }
	
}
