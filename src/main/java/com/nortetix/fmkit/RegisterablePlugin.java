package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.infrastructure.Platform;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.LicenseConflictChecker;
import com.nortetix.license.client.LicenseConflictException;
import com.nortetix.license.client.Registration;
import com.nortetix.license.client.network.LicenseParams;
import com.nortetix.license.client.network.LicensePluginModel;
import com.nortetix.util.PropertiesHolder;

import java.awt.Frame;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * An abstract subclass of NortetixPlugin that includes support for registration and license checking.
 * <p>
 * Subclasses must either have a deployment.properties file or override the
 * {@link #getVersion()} function.<br>
 * Subclasses overriding {@link #init(boolean)} must call the superclass implementation of that method.
 * <p>
 * Subclasses may override the following methods:
 * <ul>
 * <li>{@link #showConfigurationDialog(Registration, boolean)}</li>
 * </ul>
 */
public abstract class RegisterablePlugin extends NortetixPlugin
{

  
  private static final Logger log
     = Logger.getLogger(RegisterablePlugin.class.getName());
  
   // Values obtained from the associated deployment.properties file
  private final String name;
  private final String shortName;
  private final String productCode;
  
  private Registration registration;
  
  /* Holds the license key after it is entered into the preference pane dialog */
  private Preferences prefs = Preferences.userNodeForPackage(getClass());
  protected static final String LICENSE_KEY = "licenseKey";
  protected static final String COMPANY_NAME = "companyName";
  private boolean showLicenseKey = true;
  private Thread licenseCheckThread;
  private Boolean isWPE = null;

  private boolean didReadPrefs = false;
  private String lastSuccessfulLicenseKey;
  private String lastSuccessfulCompanyName;
  private String fmEnvironment;
  private LicensePluginModel licensePluginModel;

  /**
   * Constructor meant to be called by the subclass..
   */
  protected RegisterablePlugin()
  {
    // Initialize final fields
    String _name = null;
    String _shortName = null;
    String _productCode = null;
    Registration newReg;
    try
    {
      DeploymentInfo deploymentInfo = DeploymentInfo.getForClass(getClass());
      _name = deploymentInfo.getName();
      _shortName = deploymentInfo.getShortName();
      _productCode = deploymentInfo.getProductCode();
      log.info(_name + " version: " + deploymentInfo.getSummary());
      log.info("Plugin instance ID " + System.identityHashCode(this));
      newReg = new Registration(deploymentInfo);

    } catch (IllegalStateException e)
    {
      try
      {
        VersionInfo info = getVersion();
        newReg = new Registration(info.licenseVersion, info.licenseVersion, info.stringVersion, getStoreNumber(), info.majorReleaseDate, info.majorReleaseDate);
      } catch (Exception ex)
      {
        log.log(Level.INFO, getClass() + " does not have a deployment.properties file",e);
        throw new RuntimeException(ex);
      }
    }
    this.productCode = _productCode;
    this.shortName = _shortName;
    this.name = _name;
    this.registration = newReg;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  protected VersionInfo getVersion()
  {
    if (this.registration == null)
    {
      throw new IllegalArgumentException("RegisterablePlugin subclasses "
              + "must either have a deployment.properties file "
              + "or override the getVersion() function.");
    }
    return new VersionInfo(
            registration.getMajorVersion(),
            registration.getMinimumMajorVersion(),
            registration.getVersionName(),
            (registration.getBuildDate() == null
            ? registration.getMajorReleaseDate()
            : registration.getBuildDate()));
  }

  /**
   * Subclasses must call super.init(isFirstInstance)!
   *
   * @param isFirstInstance
   */
  @Override
  public void init(boolean isFirstInstance)
  {
    super.init(isFirstInstance);
    
    fmEnvironment = "<Platform>" + System.getProperty("os.name")
            + "</Platform>"
            + "<JavaVersion>" + System.getProperty("java.runtime.version") + "</JavaVersion>"
            + "<Architecture>" + System.getProperty("os.arch") + "</Architecture>"
            + "<Language>" + System.getProperty("user.language") + "</Language>"
            + "<Country>" + System.getProperty("user.country") + "</Country>"
            + "<ApiVersion>" + getPluginBridge().getApiVersion() + "</ApiVersion>"
            + "<AppType>" + getApplicationType() + "</AppType>";
    
    // Check to make sure the stored license is valid at plugin startup.
    try
    {
      log.fine("Checking license key at init");
      getRegistration().checkLicense();
    } catch (InvalidLicenseException err)
    {
    }

    try
    {
      PluginUtils.loadFmkitProperties();
    }
    catch(Exception ex)
    {
      log.log(Level.WARNING,"Could not load fmkit properties",ex);
    }    
  }

  public boolean isFMClient()
  {
    return (getApplicationType() < 3);
  }
  
  @Override
  public void shutdown()
          throws IOException
  {
    if(licensePluginModel != null)
      if (!Platform.isWin() || isFMClient())
      {
        log.info("Shutting down LicensePluginModel for product " + getName()
                + " (product code " + getStoreNumber() + ")...");
        licensePluginModel.close(6000);
        log.info("LicensePluginModel has been shut down.");
      }
  }
  
  @Override
  public FMType invokeFunction(PluginFunction whichFunction, Object[] parameters)
          throws Exception
  {
    if (isRegistrationRequired(whichFunction))
    {
      try
      {
        checkLicense();
      } catch (InvalidLicenseException e)
      {
        if (e.isPossibleToRetry())
        {
          registrationDidChange();
          checkLicense();
        }
        else
          throw e;
      }
    }
    try
    {
      return super.invokeFunction(whichFunction, parameters);
    }
    catch(InvocationTargetException e)
    {
      if(e.getCause() instanceof InvalidLicenseException)
        throw (InvalidLicenseException)e.getCause();
      else
        throw e;
    }    
  }

  /**
   * Extension point for dumping all of the usual checks.
   *
   * @throws InvalidLicenseException
   */
  protected void checkLicense()
          throws InvalidLicenseException
  {
    Registration reg = getRegistration();
    reg.checkLicense();

    checkWebAccess(reg);
    checkPortfolioAccess(reg);
  }

  protected void checkWebAccess(Registration reg)
          throws InvalidLicenseException
  {
    switch (reg.getLicense().getVariant())
    {
      case 0:
      case 2:
      case 4:
      case 5:
              /*
          Nothing to check
          */
              break;
      default:
        if (getApplicationType() == 3
                || getApplicationType() == 7)
        {
          throw new InvalidLicenseException(
                  "Deployment with FileMaker Server is not allowed with "
                  + "Single-user, Workgroup or Developer licenses. "
                  + "Visit http://www.plugin-vendor.example to upgrade to an Enterprise License.",
                  getRegistration().getLicense());
        }
        if (getApplicationType() == 4
                || getApplicationType() == 8)
        {
          String webLicenseMessage = "Deployment in the Web Publishing Engine "
                  + "is not allowed with "
                  + "Single-user, Workgroup or Developer licenses. "
                  + "Visit http://www.plugin-vendor.example to upgrade to an Enterprise License.";
          if (isWPE == null)
          {
            try
            {
              PluginContext context = getContext();
              String appVersion = context.evaluateExpression("Get( ApplicationVersion )").getStringData(context);
              isWPE = appVersion.contains("Web Publishing Engine");
            } catch (FmCalculationException e)
            {
              log.log(Level.WARNING, "Couldn't check whether we're running in WPE - deny access.", e);
              throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
            }
          }
          if (isWPE)
          {
            throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
          }
        }
    }
  }

  protected void checkPortfolioAccess(Registration reg)
          throws InvalidLicenseException
  {
    if (reg.getLicense().isPortfolio() && !coveredByPortfolioLicense())
    {
      throw new InvalidLicenseException(
              "This product is not covered by portfolio licenses",
              getRegistration().getLicense());
    }
  }

  /**
   * Subclasses should return false if the product they are creating must be
   * purchased separately from the portfolio.
   *
   * @return true if the product is covered by the portfolio license.
   */
  public boolean coveredByPortfolioLicense()
  {
    return true;
  }

  /**
   * Shows the configuration dialog. This method may be overridden by subclasses
   * that wish to customize the display. By default, this just creates a dialog
   * and runs it.
   *
   * @param userPrefsRegistration The user's registration information.
   * @param showLicenseKey Whether to display the license key in the dialog
   * @return the result of the dialog.
   */
  protected boolean showConfigurationDialog(
          Registration userPrefsRegistration, boolean showLicenseKey)
  {
    Frame owner = JOptionPane.getRootFrame();
    return new LicenseKeyEntryDialog(
            owner, userPrefsRegistration, this)
            .showDialog(showLicenseKey);

  }

  /**
   * Functions whose names end in Register, Version, LicenseInfo, Error,
   * SetErrorCapture or ReportProblem may be called without a valid license.
   */
  protected boolean isRegistrationRequired(PluginFunction whichFunction)
  {
    String name = whichFunction.getName();
    return !name.endsWith("Register") && !name.endsWith("Version") && !name.endsWith("LicenseInfo")
            && !name.endsWith("Error") && !name.endsWith("SetErrorCapture") && !name.endsWith("ReportProblem");
  }

  public String getShortName()
  {
    return shortName;
  }

  public String getProductCode()
  {
    return productCode;
  }

  protected short getStoreNumber()
  {
    try
    {
      return DeploymentInfo.getForClass(getClass()).getStoreNumber();
    } catch (Exception e)
    {
      throw new IllegalArgumentException("RegisterablePlugin subclasses "
              + "must either have a deployment.properties file "
              + "or override the getStoreNumber() function.");
    }
  }

  /**
   * Registers the product with the given license key and company name,
   * and returns a number 1 on success.
   *
   * @param licenseKey The license key.
   * @param registeredTo The company name.
   * @return Just returns the number 1.
   * @throws InvalidLicenseException
   */
  protected FMType defaultRegister(String licenseKey, String registeredTo)
          throws InvalidLicenseException
  {
    register(licenseKey, registeredTo);
    showLicenseKey = false;
    return new FMNumber(1);
  }

  private void clearRegistration() throws BackingStoreException, InvalidLicenseException
  {
    registration.setLicenseKey("");
    registration.setCompanyName("");
    prefs.put(licenseKeyPrefKey(), "");
    prefs.put(companyNamePrefKey(), "");
    prefs.sync();
    checkLicense();
  }

  private void register(String licenseKey, String registeredTo)
          throws InvalidLicenseException
  {
    if (licenseKey == null)
    {
      throw new InvalidLicenseException("'licenseKey' must not be empty.", licenseKey);
    }
    if (registeredTo == null)
    {
      throw new InvalidLicenseException("'registeredTo' must not be empty.", licenseKey);
    }

    if (lastSuccessfulCompanyName != null && lastSuccessfulCompanyName.equals(registeredTo) 
              && lastSuccessfulLicenseKey != null && lastSuccessfulLicenseKey.equals(licenseKey))
    {
      log.fine("Already registered with same license information");
    }
    else
    {
      log.fine("Checking candidate keys - registeredTo: " + registeredTo);

      // Create a candidate registration object, but continue to use a single copy of the real one
      getRegistration(); // ensure it's initialized
      Registration candidate = new Registration(getVersion().licenseVersion,
        getVersion().minimumLicenseVersion, registration.getVersionName(),
        registration.getStoreNumber(), getVersion().majorReleaseDate, null);
      candidate.setDemoTimeoutMillis(registration.getDemoTimeoutMillis());
      candidate.setInfo(registeredTo, licenseKey);
      candidate.checkLicense();

      Registration actualRegistration = getRegistration();  // ensure it's initialized

      // We will always accept the new registration.  However, if the new
      // registration is invalid, we will stay registered under the old one.
      boolean shouldReplace = true;
      if (shouldReplace
              && actualRegistration.setInfo(registeredTo, licenseKey))
      {
        registrationDidChange();
      }
      // Throws an exception again, if the license wasn't valid.
      actualRegistration.checkLicense();

      lastSuccessfulCompanyName = registeredTo;
      lastSuccessfulLicenseKey = licenseKey;  
      log.log(Level.INFO, "Successfully registered " + getName() + ": " 
        + actualRegistration.getLicenseInfo());
    }
  }

  /**
   * Returns a human-readable string containing the product's name, major version and revision number,
   * and license information.
   *
   * @return A two-line String containing name/version number and license
   * information.
   */
  protected FMText defaultLicenseInfo()
  {
    String info = getName() + " " + getVersion().stringVersion;
    try
    {
      getRegistration().checkLicense();  // Throws exception if necessary
      info += "\n" + getRegistration().getLicenseInfo();
    } catch (InvalidLicenseException err)
    {
      info += "\n*UNLICENSED*";
    }
    return new FMText(getContext(), PluginUtils.convertLineBreaksToFileMaker(info));
  }

  protected void setRegistration(Registration reg)
  {
    this.registration = reg;
  }
  
  public Registration getRegistration()
  {
    // Load the license key from preferences
    if (!didReadPrefs)
    {
      didReadPrefs = true;
      String licenseKey = prefs.get(licenseKeyPrefKey(), null);
      String companyName = prefs.get(companyNamePrefKey(), null);
      if (registration.setInfo(companyName, licenseKey))
      {
        registrationDidChange();
      }
    }
    
    return registration;
  }

  public void storeRegistration()
  {
    prefs.put(licenseKeyPrefKey(), getRegistration().getLicenseKey());
    prefs.put(companyNamePrefKey(), getRegistration().getCompanyName());
    try
    {
      prefs.sync();
    } catch (BackingStoreException e)
    {
      log.log(Level.SEVERE, "Could not store registration in preferences: " + e.getMessage(), e);
    }
  }

  protected void setDemoTimeoutMillis(long demoTimeoutMillis)
  {
    registration.setDemoTimeoutMillis(demoTimeoutMillis);
  }

  /**
   * Call this method when the registration information changes.  By default, this will
   * check for conflicting keys on multi-user variants.
   */
  protected void registrationDidChange()
  {
    Registration newReg = getRegistration();
    try
    {  
      // check the existing registration
      if(newReg.getLicense()==null) {
        //want this exception to actually set the Registration.
      }
      if (newReg.getLicense().getVariant() == 8)
      {
        newReg.checkLicense();
        checkWebAccess(newReg);
        checkPortfolioAccess(newReg);
        
        if(this.licenseCheckThread != null && this.licenseCheckThread.isAlive())
        {
          log.info("Sending interrupt to License checker thread; "
                  + "will start another one");
          this.licenseCheckThread.interrupt();
        }
        try {
          // Check for multiple users of the license key periodically.
          byte[] pattern = BigInteger.valueOf(newReg.getLicense().getOrderID()).toByteArray();
          int checkFrequency = 10000; // 10 seconds (in ms)
          InetAddress randomAddress = InetAddress.getByName("");
          // Port offset by the store number so each product checks on its own port
          int randomPort = 19430 + RegisterablePlugin.this.getStoreNumber();
          final LicenseConflictChecker licenseCheck
                  = new LicenseConflictChecker(pattern, checkFrequency, randomAddress, randomPort,1,null);
          this.licenseCheckThread = new Thread(() -> {
            try {
              licenseCheck.checkForConflicts();
            } catch (LicenseConflictException e) {
              
              // Too many users!
              License license;
              try {
                license = registration.getLicense();
              } catch (InvalidLicenseException exception) {
                // Doesn't happen; we checked for an error already!
                license = null;
              }
              registration.storeLicenseError(
                      new InvalidLicenseException("Too many users are using this license key. Please purchase an upgrade at http://plugin-vendor.example/products. You will need to restart FileMaker to use the plugin.",
                              license));
            }
          }, "License check");
          log.info("Checking for conflicting license keys...");
          this.licenseCheckThread.start();
        } catch (IOException e) {
          log.log(Level.WARNING, "Could not configure license checking: " + e, e);
        }
      }
    } catch (InvalidLicenseException e)
    {
      newReg.storeLicenseError(e);
    }
    
    if (newReg.isNetworkLicenseCheckRequired())
    {
      String extraInfo = null;
      boolean keepConnectionOpen = true;
      boolean updateFromDatabaseOnEveryRequest = false;
      int maxDaysOffline = Integer.MAX_VALUE;
      
      //hardcoded other defaults
      LicenseParams licenseParams = new LicenseParams(newReg, extraInfo,
        keepConnectionOpen, fmEnvironment, maxDaysOffline,
        updateFromDatabaseOnEveryRequest,false,false);

      try
      {
        PropertiesHolder props;
        if(Platform.isLin())
        {
          Path path = Paths.get("/tmp/.com.nortetix.fmkit.plist");
          props = new PropertiesHolder(path.toFile(), false);
        }
        else
        {
          Preferences prefs = Preferences.userRoot().node("");
          props = new PropertiesHolder(prefs);
        }
        licensePluginModel = LicensePluginModel.getLicensePluginModel(licenseParams, props);
        licensePluginModel.registrationDidChange();

        Optional<Integer> orderIdOptional = Optional.ofNullable(licensePluginModel.getRegistration()).flatMap(reg ->
        {
          try
          {
            return Optional.of(reg.getLicense());
          } catch (InvalidLicenseException e)
          {
            return Optional.empty();
          }
        }).flatMap(lic -> Optional.of(lic.getOrderID()));
        if(orderIdOptional.isPresent())
        {
          Thread thread = new Thread("License check thread") {
            public void run() {
              try {
                licensePluginModel.checkLicense();
                newReg.storeLicenseError(null);  // success!
              } catch(InvalidLicenseException e) {
                newReg.storeLicenseError(e);
              }
            }
          };

          thread.start();

          // Don't wait forever for a license response. Something might be wrong with the server, so this could hang the app.
          try
          {
            thread.join(3000);
          }
          catch(InterruptedException e)
          {
            log.log(Level.WARNING, "Will not wait for license check response because the thread was interrupted");
            Thread.currentThread().interrupt();
          }
        }
        else
          log.info("Offline build of plug-in; will not check license server");
      } catch (BackingStoreException | IOException e)
      {
        log.log(Level.WARNING, "Could not access preferences", e);
      }
    }
  }

  protected String licenseKeyPrefKey()
  {
    return getClass().getName() + LICENSE_KEY;
  }

  protected String companyNamePrefKey()
  {
    return getClass().getName() + COMPANY_NAME;
  }
}
