/*
 * Fetches the list of purchasable tariffs and parses it into a TariffsContainer. The language of
 * the default locale is appended to the URL. The GET request is sent with JSON accept and form
 * content-type headers, and each entry in the "offers" array becomes a Tariff. There are at most
 * two attempts. A 404 throws ProductsNotFoundException, and I/O or JSON failures become a
 * ModelException.
 */
package com.bridato.syncdrive.android.model.tariffs;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.Converter;

import java.io.IOException;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAvailableTariffsRequest
{
    private final Converter converter;
    private final HttpRequest httpRequest;
    private final ApiConfigManager apiConfigManager;

    @Inject
    public ListAvailableTariffsRequest(Converter converter, HttpRequest httpRequest,
            ApiConfigManager apiConfigManager)
    {
        this.converter = converter;
        this.httpRequest = httpRequest;
        this.apiConfigManager = apiConfigManager;
    }

    /**
     * Returns the container filled from the first 200 response. If both attempts get a status
     * other than 200 or 404, the container is returned untouched: nonce "", showFooter false and
     * no tariffs.
     */
    public final TariffsContainer fetchTariffs(String requestUrl) throws ModelException,
            ListAvailableTariffsRequest$ProductsNotFoundException
    {
        HttpResponseData responseObj = null;
        TariffsContainer response = new TariffsContainer();
        Locale l = Locale.getDefault();
        
        // The URL is computed once, so both attempts request the same language.
        requestUrl = getRequestUrl(requestUrl, l);
        for (int i = 0; i < 2; i++)
        {

            /* Create the request data */
            HttpRequestData requestData = new HttpRequestData(converter, requestUrl);
            // Request data is rebuilt on each attempt rather than reused across the loop.
            requestData.addElement(this.apiConfigManager.getAcceptHeader(), this.apiConfigManager.getJsonMime());
            requestData.addElement(this.apiConfigManager.getContentTypeHeader(),
                    this.apiConfigManager.getFormUrlEncodedMime() + ";charset=UTF-8");

            try
            {
                responseObj = httpRequest.executeGet(requestData);
                String responseStr = Converter.convertStreamToString(responseObj.getStream());

                // on 200 parse the offers, on 404 report that there are none; any other status gets one more attempt
                if (responseObj.getPriority() == 200)
                {
                    // The keys "nonce", "showFooter" and "offers" are required. A missing key
                    // makes the getter throw JSONException, which surfaces as ModelException
                    // "err_xml".
                    JSONObject jsonObj = new JSONObject(responseStr);
                    response.setNonce(jsonObj.getString("nonce"));
                    response.setShowFooter(jsonObj.getBoolean("showFooter"));

                    JSONArray offers = jsonObj.getJSONArray("offers");
                    for (int j = 0; j < offers.length(); ++j)
                    {
                        // Each offer also needs "shortDescription", "subscriptionPrice",
                        // "subscriptionInterval", "capacity" and "mondrianProductName", or the
                        // whole fetch fails.
                        JSONObject offerObj = (JSONObject) offers.getJSONObject(j);
                        Tariff tariff = new Tariff(replaceEuroEntity(offerObj.getString("productName")), replaceEuroEntity(offerObj
                                .getString("productId")));

                        // Set Short Desc, price, Mondrian product name
                        tariff.setShortDescription(replaceEuroEntity(offerObj.getString("shortDescription")));
                        tariff.setSubscriptionPrice(replaceEuroEntity(offerObj.getString("subscriptionPrice")));
                        final JSONArray subscriptionIntervalArray = offerObj.getJSONArray("subscriptionInterval");
                        // Only the first interval string is kept. An empty array leaves the
                        // Tariff's default empty interval.
                        if (subscriptionIntervalArray != null && subscriptionIntervalArray.length() > 0) {
                            tariff.setSubscriptionInterval(replaceEuroEntity(subscriptionIntervalArray.getString(0)));
                        }
                        tariff.setCapacity(replaceEuroEntity(offerObj.getString("capacity")));
                        tariff.setMondrianProductName(replaceEuroEntity(offerObj.getString("mondrianProductName")));
                        // Tariffs are added in the order the server lists them.
                        response.addTariff(tariff);
                    }
                    // A successful parse ends the attempts. Without this break, a second request
                    // would append duplicate tariffs to the same container.
                    break;
                }
                else if (responseObj.getPriority() == 404)
                {
                    throw new ListAvailableTariffsRequest$ProductsNotFoundException();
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
                // Runs on every exit from an attempt, including the break and any thrown
                // exception.
                httpRequest.closeResponseStream(responseObj);
            }
        }
        return response;
    }

    /**
     * Appends the locale's language as a query parameter unless the URL is empty or already has one.
     */
    private String getRequestUrl(String original, Locale l)
    {
        String result = original;
        String lang = l.getLanguage();
        
        // A null or blank URL is returned unchanged, with no language added.
        if (original != null && original.trim().length() != 0)
        {
            // For example, with language "de", "/offers" becomes "/offers?language=de" and
            // "/offers?a=1" becomes "/offers?a=1&language=de". A URL that already contains
            // "language=" is left as is.
            if (lang != null && !original.contains("language="))
            {
                int indexQM = original.indexOf('?');
                if (indexQM == -1)
                {
                    result = original + "?language=" + lang;
                }
                else
                {
                    result = original + "&language=" + lang;
                }
            }
        }

        return result;
    }

    /**
     * Null becomes an empty string, so tariff fields are never null. Each "&euro;" entity becomes
     * the euro sign.
     */
    private static String replaceEuroEntity(String replace)
    {
        return replace == null ? "" : replace.replaceAll("&euro;", "\u20AC");
    }

}
