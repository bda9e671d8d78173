/*
 * Registers a task planner job that renews the web server's ACME certificate and describes that
 * job to the planner. getInformation builds the settings form, which holds a day count, and a
 * boolean condition field. createInstanceFrom reads the stored day count into a
 * RenewCertificateJob, and the result of that job's run feeds the condition. getSummary renders
 * the job and its condition as text. isAvailable offers the job only when the certificate type is
 * exactly "letsencrypt" and the caller has configuration permission; both validate methods accept
 * any definition.
 */
package com.inet.webserver.acme.taskplanner;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.webserver.structure.WebConfigKeys;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Job factory for ACME update
 */
public class AcmeJobFactory extends JobFactory<RenewCertificateJob>
{

  /**
   * Message bundle shared with RenewCertificateJob, which reads its display name, error and "not
   * enabled" texts through this field.
   */
  static final I18nMessages MESSAGES = new I18nMessages("com.inet.webserver.acme.i18n.Acme", AcmeJobFactory.class);

  /**
   * Create a new instance.
   */
  public AcmeJobFactory()
  {
    super( "job.acme" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition jobDefinition )
  {
    // Offers only ResultFlavor.NONE, whatever the definition holds.
    return Arrays.asList( ResultFlavor.NONE );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validateCondition( @Nonnull JobDefinition jobDefinition ) throws ValidationException
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JobInfo getInformation( @Nullable GUID lastDefinitionGUID )
  {
    URL iconURL = getClass().getResource( "acme.png" );
    List form = new ArrayList<>();
    NumberField numberField = new NumberField( "time.remaining", MESSAGES.getMsg( "time.remaining" ) );
    // The placeholder "10" matches the value createInstanceFrom falls back to when the field is
    // empty or not a number.
    numberField.setPlaceholder( String.valueOf( 10 ) );
    form.add( numberField );

    List conditionFields = new ArrayList<>();
    BooleanField condition = new BooleanField( "certificate.created", MESSAGES.getMsg( "certificate.created" ) );
    // The condition defaults to true, so for a new job it is met only on runs that actually
    // obtained a new certificate (see RenewCertificateJob.evaluateCondition).
    condition.setValue( String.valueOf( true ) );
    conditionFields.add( condition );

    List<String> restrictedProperties = new ArrayList<>();
    restrictedProperties.add( "certificate.start" );
    restrictedProperties.add( "certificate.expiry" );
    return new JobInfo( getExtensionName(),
                        MESSAGES.getMsg( "job.displayname" ),
                        MESSAGES.getMsg( "job.description" ),
                        iconURL,
                        "taskplanner.job.acme",
                        new ConditionInfo( conditionFields ),
                        form,
                        restrictedProperties );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nonnull JobDefinition jobDefinition, @Nullable GUID definitionGUID ) throws ValidationException
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected RenewCertificateJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskUuid )
  {
    int days;
    try
    {
      // A missing property hands parseInt a null, and a non-numeric one fails as well; both throw
      // NumberFormatException and fall back to 10 days. For example "30" gives 30, and "" or "abc"
      // gives 10; negative numbers pass through unchanged.
      days = Integer.parseInt( definition.getProperty( "time.remaining" ) );
    }
    catch( Throwable e )
    {
      days = 10;
    }
    return new RenewCertificateJob( definition.getCondition(), days );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JobSummaryInfo getSummary( @Nonnull JobDefinition jobDefinition )
  {
    List<SummaryEntry> capabilities = new ArrayList<>();
    capabilities.add( new SummaryEntry( null, MESSAGES.getMsg( "job.description" ) ) );
    ConditionDefinition condition = jobDefinition.getCondition();
    List<SummaryEntry> conditions;
    if( condition != null )
    {
      conditions = new ArrayList<>();
      // parseBoolean is true only for "true" in any case, so a missing property reads as false and
      // selects the "certificate.created.false" message.
      boolean certificateCreated = Boolean.parseBoolean( condition.getProperty( "certificate.created" ) );
      conditions.add( new SummaryEntry( MESSAGES.getMsg( "certificate.created." + certificateCreated ), null ) );
    }
    else
    {
      // Without a condition the summary carries no condition list at all, rather than an empty
      // one.
      conditions = null;
    }
    return new JobSummaryInfo( capabilities, conditions );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAvailable()
  {
    // Both checks run on every call, so the job stops being offered as soon as the certificate
    // type changes or the user lacks configuration rights.
    return isLetsEncryptSelected() && SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
  }

  static boolean isLetsEncryptSelected()
  {
    String type = WebConfigKeys.CERTIFICATE_TYPE.getCurrent();
    // Only the exact value "letsencrypt" counts; any other value, including "letsencrypt.dns" or
    // null, yields false.
    return "letsencrypt".equals( type );
  }

}
