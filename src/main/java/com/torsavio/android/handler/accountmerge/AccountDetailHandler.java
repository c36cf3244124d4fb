/*
 * Serves two account-merge requests through WSG operations and hands the results back in the
 * parent event's properties. For getAccountInfo it gathers an account name, auth type, NAB token
 * and LOB indicator. These come either from token operation 1 or from the account preferences. It
 * then runs summary operation 2 and publishes the fields as an indexed SparseArray under
 * "account_info". For linkAccount it runs operation 32 and publishes the link token and label
 * under "link_account_info". Only specific failure codes raise SyncplatformServiceException; other
 * failures return with nothing published.
 */
package com.torsavio.android.handler.accountmerge;

import android.util.SparseArray;

import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.android.handler.AbstractWsgHandler;
import com.torsavio.android.wsgModel.AccountSummary;
import com.torsavio.android.wsgModel.LinkAccount;
import com.torsavio.android.wsgModel.Tokens;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

/**
 * Handler for account merge.  Calls the required operations on the WSG
 * to get account info and to link accounts.
 */
public class AccountDetailHandler extends AbstractWsgHandler {

    private static final String logTag = AccountDetailHandler.class.getSimpleName();

    public AccountDetailHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference svr) throws SyncplatformServiceException {
        log.debug(logTag, "handleEventInternal event topic is %s", event.getName());
        if (event.getName().equals("sp/action/getAccountInfo")) {
            // Defaults to the stored-preferences path; only a "getokens" property set to true
            // switches to fetching live tokens.
            Boolean getTokens = false;
            if (event.getProperties().containsKey("SAM_DOMAIN_HEADER")) {
                // Copies the headers onto the event before any WSG operation runs, so operations 1
                // and 2 both see AUTH_DOMAIN_HEADER and PIN.
                event.getProperties().put("AUTH_DOMAIN_HEADER",
                        event.getProperty("SAM_DOMAIN_HEADER"));
            }
            if (event.getProperties().containsKey("loginPassword")) {
                event.getProperties().put("PIN", (String) (event.getProperty("loginPassword")));
            }

            if (event.getProperties().containsKey("getokens")) {
                getTokens = (Boolean) (event.getProperty("getokens"));
            }
            String accountName = null;
            String authType = null;
            String nabToken = null;
            String lobIndicator = null;
            if (getTokens) {
                // invoke get_tokens_operation ...
                Tokens tokenResult = (Tokens) runWsgOperationForResult(event, 1);
                // A parent priority of 0 marks the operation as successful. On failure or a null
                // result the four values stay null, so the summary step below is skipped without
                // an exception.
                if (event.getParent().getPriority() == 0 && tokenResult != null) {
                    log.debug(logTag, "getTokensAndCallAccountSummary account name : obtaining ");
                    accountName = tokenResult.getUserId();
                    authType = tokenResult.getAuthType();
                    nabToken = tokenResult.getNabToken();
                    lobIndicator = tokenResult.getLobIndicator();
                }
            } else {
                String requestedAccountName = (String) event.getProperty("accountName");
                // All four values are looked up for the requested account name. accountName itself
                // is replaced by whatever the preferences hold for that key.
                accountName = readFromAccountsPrefs("accountName", requestedAccountName);
                authType = readFromAccountsPrefs("authType", requestedAccountName);
                nabToken = readFromAccountsPrefs("nabToken", requestedAccountName);
                lobIndicator = readFromAccountsPrefs("lobIndicator", requestedAccountName);
            }

            // lobIndicator is not required here, so slot 6 of the result may hold null.
            if (accountName != null && authType != null && nabToken != null) {
                // add your required details to account info
                log.debug(logTag, "getTokensAndCallAccountSummary firing account info  ");

                event.setProperty("accountName", accountName);
                event.setProperty("AUTHENTICATION_TYPE", authType);
                event.setProperty("NAB_TOKEN", nabToken);
                event.setProperty("X-SNCR-DVINFO", Boolean.valueOf(true));
                // Account Summary
                AccountSummary accountSummary =
						(AccountSummary) runWsgOperationForResult(event, 2);

                if (event.getParent().getPriority() == 0) {
                    //if the Response is success
                    int responseStatusCode;
                    // Only status code 4000 counts as success. Any other code, or a null summary,
                    // takes the error branch.
                    if (accountSummary != null && accountSummary.getStatus().getCode() == 4000) {
                        // Consumers read the array by index: 0 locale, 1 email, 2 region, 3 auth
                        // type, 4 account number, 5 account name, 6 LOB indicator.
                        SparseArray accountUserInfo = new SparseArray(5);
                        accountUserInfo.put(0,
                                accountSummary.getLocale());
                        accountUserInfo.put(1,
                                accountSummary.getEmail());
                        accountUserInfo.put(2,
                                accountSummary.getRegion());
                        accountUserInfo.put(3,
                                authType);
                        accountUserInfo.put(4,
                                accountSummary.getAccountNumber());
                        accountUserInfo.put(5,
                                accountName);

                        accountUserInfo.put(6,
                                lobIndicator);

                        event.getParent().getProperties().put(
                                "account_info", accountUserInfo);
                        event.setParent(event.getParent());

                    } else {
                        if (null != accountSummary) {
                            responseStatusCode = accountSummary.getStatus().getCode();
                        } else {
                            // A null summary is recorded as 0 only for the log line. Because 0
                            // matches neither code tested below, a null summary ends without an
                            // exception.
                            responseStatusCode = 0;
                        }

                        log.debug(logTag,
                                " \n accountSummary :: comes here for error case code = " + responseStatusCode);

                        // Only codes 4550 and 4549 are thrown. For example, a summary with code
                        // 4100 is logged and the handler returns normally without "account_info".
                        if (responseStatusCode == 4550 ||
                                responseStatusCode == 4549) {
                            throw new SyncplatformServiceException(responseStatusCode, "Account info retrieval failed");
                        }
                    }
                }
            }

        } else if (event.getName().equals("sp/action/linkAccount")) {
            LinkAccount linkAccountInfo =
                    (LinkAccount) runWsgOperationForResult(event, 32);
            if (event.getParent().getPriority() == 0) {
                // A link code of 0 is success; the token goes to index 0 and the label to index 1.
                if (linkAccountInfo != null && linkAccountInfo.getLinkCode() == 0) {
                    SparseArray linkAccountUserInfo = new SparseArray(2);
                    linkAccountUserInfo.put(0, linkAccountInfo.getLinkToken());
                    linkAccountUserInfo.put(1, linkAccountInfo.getLinkLabel());

                    event.getParent().getProperties().put(
                            "link_account_info", linkAccountUserInfo);
                    event.setParent(event.getParent());
                } else if (linkAccountInfo != null) {
                    // A non-zero link code is thrown with the provider name as the message. A null
                    // result falls through with no exception and no "link_account_info".
                    log.debug(logTag,
                            " \n callLinkAccounts :: statusCode " + linkAccountInfo.getLinkCode() +
                                    "   getStatusMsg " + linkAccountInfo.getProviderName());

                    throw new SyncplatformServiceException(linkAccountInfo.getLinkCode(), linkAccountInfo.getProviderName());
                }
            }
        }
    }
}
