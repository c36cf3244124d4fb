/*
 * Orders a tariff by POSTing its product name and id to the current user's offers endpoint, with
 * the listing nonce in the query string. The URL and form body are built once and sent unchanged
 * on up to two attempts. The method returns normally only after a 201 response. Any other outcome
 * throws, except a 401 carrying errorCode "210" on the first attempt, which triggers the retry.
 */
package com.bridato.syncdrive.android.model.tariffs;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTariffRequest
{
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationManager authenticationManager;
    private final Log log;
    private final Converter converter;
    private final HttpRequest httpRequest;

    @Inject
    public OrderTariffRequest(final ApiConfigManager apiConfigManager,
            final AuthenticationManager authenticationManager, final Log log, final Converter converter,
            final HttpRequest httpRequest)
    {
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.log = log;
        this.converter = converter;
        this.httpRequest = httpRequest;
    }

    /**
     * apiConfigManager.getTariffsUrl() must not return null, since endsWith is called on it
     * directly.
     */
    public final void orderTariff(String nonce, Tariff tariff) throws ModelException,
            OrderTariffRequest$InvalidProductException
    {
        HttpResponseData responseObj = null;
        final StringBuilder sb = new StringBuilder();
        // The billing server is a setting; the URL is "<server>/user/<uid>/offers?nonce=...".
        String apiLaunchUrl = apiConfigManager.getTariffsUrl();
        if (!apiLaunchUrl.endsWith("/"))
        {
            sb.append(apiLaunchUrl).append("/");
        }
        sb.append("user/").append(authenticationManager.getUserUid());
        sb.append("/offers?nonce=").append(converter.urlEncode(nonce, false));
        // For example, server "<server>", user uid "42" and nonce "n1" give
        // "<server>/user/42/offers?nonce=n1".
        final String requestUrl = sb.toString();
        // The productName parameter carries the tariff's Mondrian product name, not its display
        // name. Both values are URL-encoded.
        String requestBody = String.format("&productName=%s&productId=%s",
                converter.urlEncode(tariff.getMondrianProductName(), false),
                converter.urlEncode(tariff.getProductId(), false));

        for (int i = 0; i < 2; i++)
        {
            /* Create the request data */
            HttpRequestData requestData = new HttpRequestData(converter, requestUrl);
            requestData.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getJsonMime());
            requestData.addElement(apiConfigManager.getContentTypeHeader(), apiConfigManager.getFormUrlEncodedMime() + ";charset=UTF-8");
            requestData.setBody(requestBody);
            log.debug("OrderTariffRequest", requestBody);
            try
            {
                // i is the attempt index, 0 or 1, which the 401 check below relies on.
                responseObj = httpRequest.executePost(requestData);
                String responseStr = Converter.convertStreamToString(responseObj.getStream());
                log.debug("OrderTariffRequest", "i: %d, %s", i, responseStr);
                if (responseObj.getPriority() == 201)
                {
                    break;
                }
                else if (responseObj.getPriority() == 401)
                {
                    // only error code 210 on the first attempt is retried
                    JSONObject jsonResp = new JSONObject(responseStr);
                    // A first-attempt body of {"errorCode":"210"} leads to a second attempt. A
                    // body with no errorCode, any other code, or any 401 on the second attempt
                    // throws. A non-JSON 401 body throws JSONException, reported as "err_xml".
                    if (i > 0 || (!jsonResp.has("errorCode") || !"210".equals(jsonResp.getString("errorCode")))){
                        throw new ModelException("Invalid token");                    
                    }
                }
                else if (responseObj.getPriority() == 404)
                {
                    throw new OrderTariffRequest$InvalidProductException();
                }
                else
                {
                    // Any other status, such as 500, fails immediately without a retry.
                    throw new ModelException("err_io");
                }
            }
            catch (IOException e)
            {
                throw new ModelException("err_io", e.getMessage(), e);
            }
            catch (JSONException e)
            {
                throw new ModelException("err_xml", e.getMessage());
            }
            finally
            {
                // Closes the response on every exit from the attempt, whether it breaks, throws or
                // loops.
                httpRequest.closeResponseStream(responseObj);
            }
        }
    }
}
