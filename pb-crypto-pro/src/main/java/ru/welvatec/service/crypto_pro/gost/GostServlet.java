package ru.welvatec.service.crypto_pro.gost;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Сервлет-шлюз, который проксирует вызовы в защищенную гостовскую сеть.
 * Все настроечные параметры в виде системных свойств.
 * Например:
  <pre>
  pb-gost.SOD.host=...
  pb-gost.SOD.protocol-tls=GostTLSv1_2
  pb-gost.SOD.two-way-auth=false
  pb-gost.SOD.key-store.type=HDImageStore
  pb-gost.SOD.trust-store.type=CertStore
  pb-gost.SOD.trust-store.path=...
  pb-gost.SOD.connect-timeout=60000
  pb-gost.SOD.read-timeout=60000
 </pre>
 */
@WebServlet(value = "/gost/*")
public class GostServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        GostServletLogic.getInstance().doGet(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        GostServletLogic.getInstance().doPost(request, response);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) {
        GostServletLogic.getInstance().doPut(request, response);
    }
}
