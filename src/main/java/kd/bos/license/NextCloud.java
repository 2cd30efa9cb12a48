/*
 * Address and client credentials of the license cloud, read once from settings (system
 * properties cloud.server.url, cloud.client.id, cloud.client.secret); none is shipped. The URL
 * ends with "/", as callers append paths such as "clouderp/account/vcode".
 */
package kd.bos.license;

public class NextCloud {

    public static final String CLOUD_URL = System.getProperty("cloud.server.url");

    public static final String CLIENT_ID = System.getProperty("cloud.client.id");

    public static final String CLIENT_SECRET = System.getProperty("cloud.client.secret");
}
