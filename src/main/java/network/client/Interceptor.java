package network.client;

public interface Interceptor {
    HttpResponse intercept(Chain chain);

    interface Chain {
        Call call();

        HttpResponse proceed(HttpRequest request);

        HttpRequest request();
    }
}
