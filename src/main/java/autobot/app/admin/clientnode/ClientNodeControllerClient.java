/*
 * Exposes the endpoint under /api/client/node that client computers call to register with this
 * server. The request body goes straight to ClientNodeService.registerClientNode. The result is
 * wrapped by APIUtil.createDefaultResponse with the examContinueError text and returned with HTTP
 * 200. Any exception, including the InvalidInputException the service declares, is logged and
 * turned into the reply by APIUtil.parseException. Calls from any origin are accepted.
 */
package autobot.app.admin.clientnode;

import autobot.app.admin.dto.ResponseMessage;
import autobot.app.admin.enums.ErrorMessagesEnum;
import autobot.app.admin.util.APIUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/api/client/node")
public class ClientNodeControllerClient {
    private static Logger logger = LoggerFactory.getLogger(ClientNodeControllerClient.class);
    @Autowired
    ClientNodeService clientNodeService;

    /**
     * A POST, since each call has the service register the node described in the body; no checks
     * are made on the body here.
     */
    @RequestMapping(value = "/connect-to-server", method = RequestMethod.POST)
    public ResponseEntity connectToServer(@RequestBody ConnectToServerRequestDTO requestDTO){
        try {
            ConnectToServerResponseDTO dtoResponse = clientNodeService.registerClientNode(requestDTO);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examContinueError.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ClientNodeControllerClient->connectToServer:", e);
            return APIUtil.parseException(e);
        }
    }
}
