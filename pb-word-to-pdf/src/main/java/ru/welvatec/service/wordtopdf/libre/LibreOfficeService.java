/*
 * Eagerly started singleton bean whose only task is to stop the shared LibreOffice instance when
 * the container destroys the bean.
 */
package ru.welvatec.service.wordtopdf.libre;

import jakarta.annotation.PreDestroy;
import jakarta.ejb.LocalBean;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;

@Singleton
@Startup
@LocalBean
public class LibreOfficeService {

  @PreDestroy
  public void preDestroy() {
    LibreOfficeConverter.destroyInstance();
  }

}
