/*
 * Entry point that starts the shared services in a fixed order, then serves the web frontend and
 * the /api/v2 REST routes through Spark on port 80. It also serves a TCP command console and
 * starts a thread that re-activates the saved listeners. The configuration is loaded before
 * anything reads integer settings from it: the scheduler's retention period and the console's port
 * and connection cap. initRoutes registers the preflight, login, access filter and error mapping
 * first, and then creates the controllers.
 */
package com.valleto.controlui;

import com.valleto.common.controllers.CommonGeneralController;
import com.valleto.common.console.CommonClientWorker;
import com.valleto.common.controllers.CommonLanguageController;
import com.valleto.common.db.CommonDatabaseManager;
import com.valleto.common.domains.ListenerManager;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.helpers.CommonConfigType;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.rest.RestUser;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.Utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.auth.InvalidCredentialsException;

import spark.Spark;

public class ControlUIApplication {

  private ControlUIApplication() {}

  private void startServer() {
    Utils.logInfo("Starting Server");
    CommonServiceManager serviceManager = CommonServiceManager.getInstance();
    serviceManager.initServices();
    serviceManager.getCommonConfigService().initHomeDir();
    serviceManager.getLogService().init();
    // init db
    CommonDatabaseManager.getInstance().initDatabase();
    serviceManager.getCommonDirectorDataService().initData();
    // The configuration is loaded here, before the scheduler and the console read their integer
    // settings from it.
    serviceManager.getCommonConfigService().initConfig();
    serviceManager.getCommonEventSchedulerService().init(serviceManager.getCommonConfigService().getIntValue(CommonConfigType.ANALYTICS_RETENTION_MONTHS));
    serviceManager.getCommonLanguageService().init();
    serviceManager.getControlUIService().init();
    serviceManager.getLogService().init();
    Spark.port(80);
    // Jetty would take a client's forwarded-for header as its address; the peer's own is kept.
    Spark.untrustForwardHeaders();
    // Files are served from the /public/frontend folder on the classpath.
    Spark.staticFiles.location("/public/frontend");
    serviceManager.getCommonBroadcastService().start();
    initRoutes();
    startConsole(serviceManager.getCommonConfigService().getIntValue(CommonConfigType.CONSOLE_PORT),
        serviceManager.getCommonConfigService().getIntValue(CommonConfigType.CONSOLE_CONNECTIONS));
    // Re-activates the saved listeners; it waits 30 s between passes, so it runs on its own thread.
    new Thread(() -> ListenerManager.getInstance().init(), "listeners").start();
  }

  /**
   * Serves the command console on the TCP port, one CommonClientWorker a connection. A connection
   * past the cap is closed at once.
   */
  private void startConsole(int port, int connections) {
    // The pool has no core threads, and idle workers end after 60 s. A SynchronousQueue holds no
    // waiting tasks, so once all the workers are busy, execute throws. For example, with
    // connections = 5, a sixth simultaneous client is refused.
    ThreadPoolExecutor workers = new ThreadPoolExecutor(0, connections, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    new Thread(() -> {
      // The accept loop runs until an IOException. The server socket is then closed, and the
      // console thread logs the error and ends.
      try (ServerSocket server = new ServerSocket(port)) {
        Utils.logInfo("Console listening on port " + port);
        while (true) {
          Socket socket = server.accept();
          try {
            workers.execute(new CommonClientWorker(socket));
          } catch (RejectedExecutionException e) {
            socket.close();
          }
        }
      } catch (IOException e) {
        CommonServiceManager.getInstance().getLogService().logError("Console stopped", e);
      }
    }, "console").start();
  }

  public void initRoutes() {
    // The CORS preflight echoes back the requested headers and methods as allowed, and sends
    // neither header when the request did not ask.
    Spark.options("/api/v2/self", (request, response) -> {
      String accessControlRequestHeaders = request.headers("Access-Control-Request-Headers");
      if(accessControlRequestHeaders != null) {
        response.header("Access-Control-Allow-Headers", accessControlRequestHeaders);
      }
      String accessControlRequestMethod = request.headers("Access-Control-Request-Method");
      if(accessControlRequestMethod != null) {
        response.header("Access-Control-Allow-Methods", accessControlRequestMethod);
      }
      return "OK";
    });
    Spark.post("/api/v2/login", (req, res) -> {
      // The body must be a JSON object whose username and password fields are passed to the login
      // service.
      Map<String, String> map = Utils.readJson(req.body(), HashMap.class);
      RestUser user = CommonServiceManager.getInstance().getCommonLoginService().login(map.get("username"), map.get("password"), req);
      req.session();
      if(user != null) {
        return user;
      } else {
        // A null user from the login service ends the request with an exception instead of a body.
        throw new InvalidCredentialsException();
      }

    }, new JsonTransformer());
    Spark.before("/api/v2/self", (request, response) -> {
      // Only /api/v2/self answers to any origin.
      response.header("Access-Control-Allow-Origin", "*");
    });
    // Logs every API call as "METHOD path?query" at debug level, then refuses with 401 a call
    // outside the public paths that has no live login session.
    Spark.before("/api/v2/*", (req, res) -> {
      CommonServiceManager.getInstance().getLogService().logDebug(String.format("%s %s %s", req.requestMethod().toUpperCase(), req.pathInfo(), req.queryString() == null ? "" : "?" + req.queryString()));
      // The public list is rebuilt on every request and matched by exact path.
      List<String> publicPaths = Utils.createList(new String[] { "/api/v2/configProperties", "/api/v2/login", "/api/v2/layout/config",
              "/api/v2/languages", "/api/v2/self", "/api/v2/getLanguage", "/api/v2/selectedLanguage", "/api/v2/license",
              "/api/v2/license/validate", "/api/v2/license/register", "/api/v2/custom/images",
              "/api/v2/custom/read/copyrightTxt", "/api/v2/custom/read/disclaimerTxt", "/api/v2/custom/read/softwareName",
              "/api/v2/images/custom/favicon.ico", "/api/v2/images/custom/brand_logo.png", "/api/v2/images/custom/product_logo.png",
              "/api/v2/images/custom/software_logo.png", "/api/v2/images/custom/background.png", "/api/v2/tools/stopItachTranslatorDiscovery",
              "/api/v2/public/common/devices" });
      // A path passes if it is on the list or starts with /api/v2/public/. Otherwise,
      // session(false) looks for a session without creating one, and the request needs that
      // session and an id the login service accepts. For example, /api/v2/public/x passes without
      // login, while /api/v2/layout needs a live session.
      if (!publicPaths.contains(req.pathInfo()) && !req.pathInfo().startsWith("/api/v2/public/")
              && (req.session(false) == null || !CommonServiceManager.getInstance().getCommonLoginService().checkCurrentSession(req.session().id()))) {
        Spark.halt(401);
      }
    });
    // Any AppException thrown by a route becomes a 500 response whose body is the exception's
    // message.
    Spark.exception(AppException.class, (exception, request, response) -> {
      CommonServiceManager.getInstance().getLogService().logError("Error", exception);
      response.status(500);
      response.body(exception.getMessage());
    });
    // The controllers are created after the filters and the exception handler are in place.
    new ControlUIController();
    new CommonGeneralController();
    new CommonLanguageController();
  }

  public static void main(String[] args) {
    new ControlUIApplication().startServer();
  }

}
